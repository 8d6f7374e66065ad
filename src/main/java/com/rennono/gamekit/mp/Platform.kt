package com.rennono.gamekit.mp

// Kept apart from RunningPlatform.kt: both `platform` and getPlatform() compile to a JVM method
// named getPlatform, which may not share one file class.
fun getPlatform(): RunningPlatform = platform
