/*
 * Defines six log levels in rising order of severity, with a numeric severity for each.
 */
package com.rennono.gamekit.logging

enum class LogLevel(
    level: String
) {
    DEBUG("DEBUG"),
    NOTICE("NOTICE"),
    INFO("INFO"),
    WARNING("WARNING"),
    ERROR("ERROR"),
    FATAL("FATAL");

    companion object {
        /**
         * Values rise by 100 in declaration order, so comparing them gives the same result as the
         * enum ordering used in LoggerInterface.log.
         */
        fun mapSeverity(logLevel: LogLevel): Int {
            return when (logLevel) {
                DEBUG -> 100
                NOTICE -> 200
                INFO -> 300
                WARNING -> 400
                ERROR -> 500
                FATAL -> 600
            }
        }
    }
}
