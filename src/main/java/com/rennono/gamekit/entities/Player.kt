package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The logged-in player. tokenExp is the expiry of playerToken in seconds since the epoch.
 */
@Serializable
class Player(
    @SerialName("player_id")
    val playerId: String,
    @SerialName("player_token")
    val playerToken: String,
    @SerialName("token_exp")
    val tokenExp: Int = 0,
    val platform: RevealedPlatform = RevealedPlatform.DEVICE,
    val uuid: String? = null,
    val email: String? = null,
    @SerialName("should_set_password")
    val shouldSetPassword: Boolean = false,
    @SerialName("enable_reset_password")
    val enableResetPassword: Boolean = false,
    @SerialName("anti_addiction")
    val antiAddiction: AntiAddiction = AntiAddiction(),
) {
    /**
     * Follows PlayerToken's rule, so a token is treated as expired 120 seconds early.
     */
    fun isExpired(): Boolean = PlayerToken(playerToken, tokenExp).isExpired()

    val serialized: String
        get() = JSON.stableJSON.encodeToString(serializer(), this)
}
