package com.rennono.gamekit.mp

/**
 * Current time in seconds, read anew on every access.
 */
val timestamp: Int
    get() = getTimestamp()
