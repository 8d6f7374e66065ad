/*
 * Holds one color's light and dark string values.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
data class ThemeColor(
    var light: String,
    var dark: String
) {
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    var appearance: Theme = Theme.LIGHT
}
