/*
 * Serializable credentials overriding PlatformCredentials with just an email and a password.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

@Serializable
class EmailPasswordCredentials(override var email: String, override var password: String): PlatformCredentials()
