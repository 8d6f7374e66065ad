package com.rennono.gamekit.entities

/**
 * An entry of the screenshot menu; logo is the key ("share", "feedback") that picks its drawable
 * and its action.
 */
data class ScreenShotMenuItem(
    val logo: String,
    val title: String,
)
