package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * The identity verification data of a Game Center login.
 */
@Serializable
class GameCenterVerifiedCredentials(override var publicKeyUrl: String, override var signature: String, override var salt: String, override var timestamp: String) : PlatformCredentials()
