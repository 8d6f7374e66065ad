package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Phone number, country code first, and the verification code sent to it.
 */
@Serializable
class PhoneCodeCredentials(override var phone: String, override var verificationCode: String) : PlatformCredentials()
