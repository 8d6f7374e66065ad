/*
 * Describes a line by its theme color and width.
 */
package com.rennono.gamekit.entities

data class ThemeLine(
    var backgroundColor: ThemeColor,
    var width: Float,
) {
}
