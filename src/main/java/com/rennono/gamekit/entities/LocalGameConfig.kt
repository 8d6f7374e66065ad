package com.rennono.gamekit.entities

import com.rennono.gamekit.globals.Language

/**
 * Settings the game itself passes in at start.
 */
class LocalGameConfig(
    val isSandbox: Boolean,
    val language: Language,
)
