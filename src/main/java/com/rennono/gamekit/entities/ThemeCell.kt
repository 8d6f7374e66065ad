/*
 * Holds a cell's colors, title size and bold flags for normal, highlighted and selected states.
 */
package com.rennono.gamekit.entities

/**
 * titleTextSelectedBold has no default, so callers that omit titleTextBold must pass it by name.
 */
data class ThemeCell(
    var backgroundColor: ThemeColor,
    var highlightBackgroundColor: ThemeColor,
    var selectedBackgroundColor: ThemeColor,
    var titleFontSize: Float,
    var titleTextColor: ThemeColor,
    var selectedTitleTextColor: ThemeColor,
    var titleTextBold: Boolean = false,
    var titleTextSelectedBold: Boolean
) {}
