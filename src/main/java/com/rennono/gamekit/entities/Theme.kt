package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Appearance a ThemeColor is read in.
 */
@Serializable
enum class Theme {
    LIGHT, DARK
}
