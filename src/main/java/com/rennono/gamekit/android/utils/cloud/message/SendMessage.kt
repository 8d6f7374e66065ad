package com.rennono.gamekit.android.utils.cloud.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Written under the JSON keys "id", "action" and "send"; a reply echoes id and action.
 */
@Serializable
internal data class SendMessage(
    @SerialName("id")
    val code: Int,
    @SerialName("action")
    val action: String,
    @SerialName("send")
    val params: JsonElement
)
