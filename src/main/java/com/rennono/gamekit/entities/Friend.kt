package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * A friend on a social platform, as that platform names them.
 */
@Serializable
class Friend(
    val id: String,
    val name: String = "",
)
