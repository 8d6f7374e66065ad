/*
 * Helpers for the logging code that turn a throwable's stack frames into TraceElement records and
 * report the current thread's id and name. On this platform the caller prefix is empty and there
 * is no extra stack depth to skip.
 */
package com.rennono.gamekit.logging

internal fun Throwable.getStackTraceElements(): Array<TraceElement> {
    return stackTrace.map { frame ->
        TraceElement().apply {
            caller = "${frame.className}#${frame.methodName}"
            // Frames without source information have a null file name, which is stored as an empty
            // string.
            fileName = frame.fileName ?: ""
            // The line number is stored as text, so negative values for native or unknown frames
            // stay as they are.
            lineNumber = frame.lineNumber.toString()
        }
    }.toTypedArray()
}

internal fun Throwable.getCallerPrefix(): String {
    return ""
}

internal fun Throwable.getExtraStackDepth(): Int {
    // No extra frames to skip on this platform
    return 0
}

internal fun getCurrentThreadId(): String {
    return Thread.currentThread().id.toString()
}

internal fun getCurrentThreadName(): String {
    return Thread.currentThread().name
}
