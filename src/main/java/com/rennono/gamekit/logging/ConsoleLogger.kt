/*
 * Prints each trace to standard output with a GameKit and level prefix, and takes its threshold
 * from the global debug flag.
 */
package com.rennono.gamekit.logging

import com.rennono.gamekit.globals.Globals

class ConsoleLogger : LoggerInterface {
    override fun write(traceInfo: LogTraceInfo) {
        println("[GameKit][${traceInfo.level}] ${traceInfo.message}")
    }

    /**
     * Assignments are discarded: every read recomputes the level from Globals.isDebug, giving
     * DEBUG in debug builds and INFO otherwise.
     */
    override var minLevel: LogLevel
        get() = if (Globals.isDebug) LogLevel.DEBUG else LogLevel.INFO
        set(value) {}
}
