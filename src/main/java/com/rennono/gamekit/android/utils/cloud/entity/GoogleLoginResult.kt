/*
 * Serializable record of a Google login, where idToken maps to the serialized key id_token.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GoogleLoginResult(
    val id: String,
    val email: String,
    @SerialName("id_token")
    val idToken: String,
)
