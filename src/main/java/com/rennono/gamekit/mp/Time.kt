package com.rennono.gamekit.mp

// Kept apart from Timestamp.kt: `timestamp` and getTimestamp() share the JVM name getTimestamp.

/**
 * Seconds since the epoch.
 */
fun getTimestamp(): Int = (System.currentTimeMillis() / 1000).toInt()

fun getMillisTimestamp(): Long = System.currentTimeMillis()
