package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * A Twitter token with its token secret, which only Twitter needs, and the nickname.
 */
@Serializable
class TwitterVerifiedCredentials(override var token: String, override var secret: String, override var platformNickname: String) : PlatformCredentials()
