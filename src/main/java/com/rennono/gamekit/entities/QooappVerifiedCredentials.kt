package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Qooapp login: the uid comes first and the access token last. They are serialized under the
 * keys signature, platformNickname and token, and the base fields of those names hold them too.
 */
@Serializable
class QooappVerifiedCredentials(
    @SerialName("signature") val uid: String,
    @SerialName("platformNickname") val name: String,
    @SerialName("token") val accessToken: String,
) : PlatformCredentials() {
    init {
        signature = uid
        platformNickname = name
        token = accessToken
    }
}
