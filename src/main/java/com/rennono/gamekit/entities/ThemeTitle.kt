/*
 * Serializable title style: font size, color and a bold flag that defaults to off.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
data class ThemeTitle(
    var fontSize: Float,
    var textColor: ThemeColor,
    var bold: Boolean = false,
)
