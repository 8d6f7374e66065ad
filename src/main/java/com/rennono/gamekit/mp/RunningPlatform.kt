package com.rennono.gamekit.mp

/**
 * The platform the core runs on; value is the OS name reported with tracking events.
 */
enum class RunningPlatform(val value: String) {
    JVM("android")
}

/**
 * This build runs only on the JVM (Android).
 */
val platform: RunningPlatform = RunningPlatform.JVM
