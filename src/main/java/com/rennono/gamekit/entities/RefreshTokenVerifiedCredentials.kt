package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * A refresh token kept from an earlier login.
 */
@Serializable
class RefreshTokenVerifiedCredentials(override var token: String) : PlatformCredentials()
