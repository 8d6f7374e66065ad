package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * The identity token of a Sign in with Apple login.
 */
@Serializable
class AppleVerifiedCredentials(override var idToken: String, override var platformNickname: String = "") : PlatformCredentials()
