package com.rennono.gamekit.utils

/**
 * Runs tasks repeatedly off the calling thread.
 */
interface TimerEngine {
    /**
     * Runs task every periodMillis, the first time one period from now, for as long as the process
     * lives.
     */
    fun schedule(periodMillis: Long, task: () -> Unit)
}
