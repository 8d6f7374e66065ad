/*
 * Declares the logger contract and a registry shared by the whole process. Implementations supply
 * write and minLevel. The level helpers all go through log, which drops messages below minLevel
 * and wraps the rest in LogTraceInfo before calling write. The companion keeps named loggers plus
 * a console default, and foreach passes each of them to a callback.
 */
package com.rennono.gamekit.logging

interface LoggerInterface {
    var minLevel: LogLevel
    fun write(traceInfo: LogTraceInfo)
    fun debug(message: String, vararg args: Any?) {
        log(LogLevel.DEBUG, message, *args)
    }

    fun notice(message: String, vararg args: Any?) {
        log(LogLevel.NOTICE, message, *args)
    }

    fun info(message: String, vararg args: Any?) {
        log(LogLevel.INFO, message, *args)
    }

    fun warning(message: String, vararg args: Any?) {
        log(LogLevel.WARNING, message, *args)
    }

    fun error(message: String, vararg args: Any?) {
        log(LogLevel.ERROR, message, *args)
    }

    fun fatal(message: String, vararg args: Any?) {
        log(LogLevel.FATAL, message, *args)
    }

    private fun log(level: LogLevel, message: String, vararg args: Any?) {
        // Levels are compared by declaration order. For example, with minLevel INFO, DEBUG and
        // NOTICE are dropped and WARNING passes.
        if (level < minLevel) {
            return
        }
        write(LogTraceInfo(
            level,
            message,
        ))
    }

    companion object {
        private var loggers: MutableMap<String, LoggerInterface> = mutableMapOf()
        private var defaultLogger: LoggerInterface = ConsoleLogger()
        fun install(name: String, logger: LoggerInterface) {
            // The first logger installed under a name wins, and later installs under the same name
            // are ignored without notice.
            if (loggers.containsKey(name)) {
                return
            }
            try {
                loggers[name] = logger
            } catch (e: Throwable) {
                defaultLogger.write(LogTraceInfo(
                    LogLevel.WARNING,
                    "exception setting logger $name, e = $e"
                ))
            }
        }

        /**
         * Returns null for a name that was never installed.
         */
        fun get(name: String): LoggerInterface? {
            return if (loggers.containsKey(name)) {
                loggers[name]
            } else {
                null
            }
        }

        fun foreach(block: (LoggerInterface) -> Unit) {
            // The console default always runs first. Registered loggers follow in insertion order,
            // since mutableMapOf keeps entries in the order they were added.
            block(defaultLogger)
            for((_,logger) in loggers) {
                block(logger)
            }
        }
    }
}
