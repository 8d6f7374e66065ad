/*
 * Top-level shortcuts that send a message to the console default and to every installed logger.
 * Each logger then applies its own minLevel filter, so the same call can be printed by one logger
 * and dropped by another.
 */
package com.rennono.gamekit.logging

import com.rennono.gamekit.utils.MPBInternalAPI

fun mdebug(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.debug(message, *args) }
}

fun mnotice(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.notice(message, *args) }
}

fun minfo(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.info(message, *args) }
}

fun mwarning(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.warning(message, *args) }
}

fun merror(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.error(message, *args) }
}

fun mfatal(message: String, vararg args: Any?) {
    LoggerInterface.foreach { it.fatal(message, *args) }
}

/**
 * Only builds the prefixed string in the console format. It does not filter by level and writes
 * nothing.
 */
@MPBInternalAPI
fun mtrace(level: LogLevel, message: String, vararg args: Any?) = "[GameKit][${level}] $message"
