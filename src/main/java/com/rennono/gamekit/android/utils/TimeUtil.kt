package com.rennono.gamekit.android.utils

import java.util.Locale

object TimeUtil {
    /**
     * Formats a duration as minutes and seconds, e.g. 75000 ms gives "01:15". Minutes are not
     * wrapped at an hour, so 3_600_000 ms gives "60:00".
     */
    fun toMinute(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
