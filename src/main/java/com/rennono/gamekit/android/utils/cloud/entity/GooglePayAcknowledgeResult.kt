/*
 * Serializable Google Pay acknowledgement result, read from the keys debug_message and
 * response_code.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This is a plain class rather than a data class, so instances compare by reference.
 */
@Serializable
class GooglePayAcknowledgeResult(
    @SerialName("debug_message")
    val debugMessage: String,
    @SerialName("response_code")
    val responseCode: Int,
)
