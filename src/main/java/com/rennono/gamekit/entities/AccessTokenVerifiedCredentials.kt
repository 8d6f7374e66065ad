package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * An access token from a third-party login (Facebook, Google, LINE, VK, ...) and the nickname it gave.
 */
@Serializable
class AccessTokenVerifiedCredentials(override var token: String, override var platformNickname: String = "") : PlatformCredentials()
