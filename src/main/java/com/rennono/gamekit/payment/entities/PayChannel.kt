package com.rennono.gamekit.payment.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A way to pay; logo is an image URL, and subName, when present, is shown instead of name.
 */
@Serializable
class PayChannel(
    val code: String = "",
    val name: String = "",
    @SerialName("sub_name")
    val subName: String = "",
    val logo: String = "",
)
