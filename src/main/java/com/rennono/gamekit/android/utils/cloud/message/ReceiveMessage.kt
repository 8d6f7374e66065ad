package com.rennono.gamekit.android.utils.cloud.message

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names serve directly as JSON keys, and receive stays an untyped JsonElement.
 */
@Serializable
internal data class ReceiveMessage(
    val id: Int,
    val action: String,
    val receive: JsonElement,
    val status: Status
) {
    /**
     * Decoded from the nested "status" object, where code and msg are required because neither has
     * a default.
     */
    @Serializable
    data class Status(
        val code: Int,
        val msg: String
    )
}
