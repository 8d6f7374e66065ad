/*
 * Models a payment result read from snake_case JSON keys, and overrides toString so that printing
 * or logging an instance yields its JSON encoding.
 */
package com.rennono.gamekit.android.utils.cloud.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GooglePayResult(
    val status: Int,
    @SerialName("order_id") val orderId: String,
    @SerialName("old_order") val oldOrder: Boolean,
    val token: String,
    val signature: String,
    @SerialName("is_acknowledged") val isAcknowledged: Boolean,
    @SerialName("purchase_time") val purchaseTime: String,
    @SerialName("original_json") val originalJson: String,
){
    /**
     * Encodes with the SerialName keys, so the output reads like {"status":…,"order_id":…}, and
     * all eight properties are written.
     */
    override fun toString(): String {
        return Json {
            coerceInputValues = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }.encodeToString(serializer(), this)
    }
}
