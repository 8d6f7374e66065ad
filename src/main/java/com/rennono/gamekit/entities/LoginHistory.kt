package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A past login on this device. A PHONE nickname holds the full number with its country code.
 */
@Serializable
class LoginHistory(
    @SerialName("player_id")
    val playerId: String,
    val platform: RevealedPlatform,
    val nickname: String = "",
    val uuid: String = "",
)
