package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.toJsonElement
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.mp.getMillisTimestamp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * One event for the SDK's own data server (the mdata channel). toString is the JSON stored in the
 * event log and posted in batches.
 */
class MDataEvent(val name: String, val params: Map<String, Any>) {
    var uuid: String = ""
    val time: Long = getMillisTimestamp()
    private val playerId = Globals.currentPlayerId
    private val deviceId = Globals.clientInfo.deviceId

    override fun toString(): String = JsonObject(mapOf(
        "event" to JsonPrimitive(name),
        "uuid" to JsonPrimitive(uuid),
        "time" to JsonPrimitive(time),
        "game_code" to JsonPrimitive(Globals.clientInfo.gameCode),
        "player_id" to JsonPrimitive(playerId),
        "device_id" to JsonPrimitive(deviceId),
        "params" to params.toJsonElement(),
    )).toString()

    companion object {
        /**
         * Adds time_shift, the milliseconds since the event was recorded, so the server can place
         * events that waited in storage. Text without a time is returned unchanged.
         */
        fun computeTimeShift(event: String): String {
            val obj = try { Json.parseToJsonElement(event).jsonObject } catch (e: Exception) { return event }
            val time = (obj["time"] as? JsonPrimitive)?.longOrNull ?: return event
            return JsonObject(obj + ("time_shift" to JsonPrimitive(getMillisTimestamp() - time))).toString()
        }
    }
}
