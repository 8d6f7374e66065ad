package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.emptyJsonElement
import com.rennono.gamekit.mp.getMillisTimestamp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * One Adjust event kept in the event log storage until AdjustService sends it. toString is the
 * stored JSON; computeTimeShift reads it back.
 */
internal class AdjustEvent(
    val event: String,
    val params: JsonElement = emptyJsonElement,
    val type: AdjustEventType = AdjustEventType.NORMAL,
) {
    var price: String = ""
    var currency: String = ""
    var orderId: String = ""
    var time: Long = getMillisTimestamp()

    override fun toString(): String = JsonObject(mapOf(
        "event" to JsonPrimitive(event),
        "params" to params,
        "type" to JsonPrimitive(type.name),
        "price" to JsonPrimitive(price),
        "currency" to JsonPrimitive(currency),
        "orderId" to JsonPrimitive(orderId),
        "time" to JsonPrimitive(time),
    )).toString()

    companion object {
        /**
         * Rebuilds a stored event; its parameters gain time_shift, the milliseconds since it was
         * recorded. Text that is not a stored event gives an event with an empty name, which
         * AdjustService finds no token for.
         */
        fun computeTimeShift(json: String): AdjustEvent {
            val obj = try { Json.parseToJsonElement(json).jsonObject } catch (e: Exception) { JsonObject(emptyMap()) }
            fun str(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""
            val time = str("time").toLongOrNull() ?: getMillisTimestamp()
            val params = (obj["params"] as? JsonObject ?: JsonObject(emptyMap())) + ("time_shift" to JsonPrimitive(getMillisTimestamp() - time))
            return AdjustEvent(str("event"), JsonObject(params), AdjustEventType.getEnumByValue(str("type"))).also {
                it.price = str("price")
                it.currency = str("currency")
                it.orderId = str("orderId")
                it.time = time
            }
        }

        /** The event's parameters as plain values; null when there are none. */
        fun parse(params: JsonElement): Map<String, Any>? {
            val obj = params as? JsonObject ?: return null
            if (obj.isEmpty()) return null
            return obj.mapValues { (_, v) ->
                val p = v as? JsonPrimitive
                when {
                    p == null -> v.toString()
                    p.isString -> p.content
                    else -> p.booleanOrNull ?: p.longOrNull ?: p.doubleOrNull ?: p.content
                }
            }
        }
    }
}
