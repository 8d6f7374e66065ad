package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One dialling area: code is the dial code without '+', e.g. "49"; countryCode the ISO region,
 * e.g. "DE".
 */
@Serializable
class PhoneAreaItem(
    @SerialName("country_name")
    val countryName: String,
    val code: String,
    @SerialName("country_code")
    val countryCode: String,
)
