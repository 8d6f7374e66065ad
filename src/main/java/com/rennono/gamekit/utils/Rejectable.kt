package com.rennono.gamekit.utils

/**
 * Handed to two-parameter then-handlers so a handler can fail the promise that then returned.
 */
interface Rejectable {
    fun reject(error: Throwable)
}
