package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Phone number, country code first, and password.
 */
@Serializable
class PhonePasswordCredentials(override var phone: String, override var password: String) : PlatformCredentials()
