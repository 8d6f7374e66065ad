package com.rennono.gamekit.utils

import java.util.Timer
import kotlin.concurrent.schedule

/**
 * TimerEngine on a daemon java.util.Timer thread, so pending tasks never keep the process alive.
 */
class JvmTimerEngine : TimerEngine {
    private val timer = Timer("GameKitTimer", true)

    override fun schedule(periodMillis: Long, task: () -> Unit) {
        timer.schedule(periodMillis, periodMillis) { task() }
    }
}
