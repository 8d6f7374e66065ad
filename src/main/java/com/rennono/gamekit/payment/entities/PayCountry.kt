package com.rennono.gamekit.payment.entities

import kotlinx.serialization.Serializable

/**
 * A country the packages can be bought in; code is its ISO region.
 */
@Serializable
class PayCountry(
    val code: String = "",
    val name: String = "",
)
