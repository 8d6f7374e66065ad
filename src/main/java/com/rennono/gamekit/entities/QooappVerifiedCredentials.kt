package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * All three credential fields stay mutable after construction.
 */
@Serializable
class QooappVerifiedCredentials(override var token: String, override var platformNickname: String, override var signature: String) :
  PlatformCredentials()
