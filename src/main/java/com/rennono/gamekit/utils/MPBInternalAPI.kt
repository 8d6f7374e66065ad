package com.rennono.gamekit.utils

/**
 * Marks declarations meant for the SDK's own use, not for the game.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class MPBInternalAPI
