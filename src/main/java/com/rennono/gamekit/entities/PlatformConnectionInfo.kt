package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * One account kind of the current player; an empty uuid means that kind is not linked yet.
 */
@Serializable
class PlatformConnectionInfo(
    val platform: RevealedPlatform,
    val uuid: String = "",
    val nickname: String = "",
)
