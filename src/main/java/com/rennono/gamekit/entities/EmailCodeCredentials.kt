package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Email address and the verification code sent to it.
 */
@Serializable
class EmailCodeCredentials(override var email: String, override var verificationCode: String) : PlatformCredentials()
