package com.rennono.gamekit.logging

/**
 * Produces one TraceElement per frame, with caller formatted as "Class#method".
 */
internal actual fun Throwable.getStackTraceElements(): Array<TraceElement> {
    return stackTrace.map { it ->
        TraceElement().apply {
            caller = "${it.className}#${it.methodName}"
            // Frames without a source file name get an empty string.
            fileName = it.fileName ?: ""
            lineNumber = it.lineNumber.toString()
        }
    }.toTypedArray()
}

internal actual fun Throwable.getCallerPrefix(): String {
    return ""
}

internal actual fun Throwable.getExtraStackDepth(): Int {
    // No extra frames to skip on this platform
    return 0
}

internal actual fun getCurrentThreadId(): String {
    return Thread.currentThread().id.toString()
}

internal actual fun getCurrentThreadName(): String {
    return Thread.currentThread().name
}
