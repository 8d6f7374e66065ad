/*
 * Carries a consume result serialized under the snake_case keys debug_message and response_code;
 * both fields are required, non-null strings.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GooglePayConsumeResult(
    @SerialName("debug_message") val debugMessage: String,
    @SerialName("response_code") val responseCode: String
)
