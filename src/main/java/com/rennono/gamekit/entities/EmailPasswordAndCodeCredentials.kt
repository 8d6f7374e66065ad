/*
 * Serializable credentials carrying an email, a password and a verification code as overrides of
 * PlatformCredentials properties.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class EmailPasswordAndCodeCredentials(override var email: String, override var password: String, override var verificationCode: String):
    PlatformCredentials()
