package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Guest login: the device itself is the account, so no field is needed.
 */
@Serializable
class DeviceVerifiedCredentials : PlatformCredentials()
