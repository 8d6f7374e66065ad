package com.rennono.gamekit.android.utils.cloud.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The actionName property is written under the JSON key "action", matching ReceiveMessage.
 */
@Serializable
internal data class SendMessage(
    val id: Int,
    @SerialName("action")
    val actionName: String,
    val send: JsonElement
)
