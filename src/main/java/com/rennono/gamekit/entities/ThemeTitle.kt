package com.rennono.gamekit.entities

/**
 * Title style; bold defaults to false, so callers name only size and color.
 */
data class ThemeTitle(
    var fontSize: Float,
    var textColor: ThemeColor,
    var bold: Boolean = false,
)
