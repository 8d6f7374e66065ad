package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * SINGLE asks for the licence on its own screen; MERGE shows it inside the registration form.
 */
@Serializable
enum class LicenceShowType {
    SINGLE, MERGE
}
