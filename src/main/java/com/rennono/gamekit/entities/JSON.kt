package com.rennono.gamekit.entities

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JSON {
    /**
     * Lenient about input (unknown keys are skipped, a null or unknown enum value for a field with
     * a default takes the default) and writes defaults, so what it writes it reads back the same.
     * Knows the PlatformCredentials subclasses for polymorphic encoding.
     */
    val stableJSON: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
        serializersModule = PlatformCredentials.serialModule
    }
}

val emptyJsonElement: JsonElement = JsonObject(emptyMap())

/**
 * Nested maps and lists become JSON objects and arrays; strings, numbers and booleans become
 * primitives, null becomes JSON null and any other value its toString text.
 */
fun Map<String, Any>.toJsonElement(): JsonElement = JsonObject(mapValues { anyToJsonElement(it.value) })

private fun anyToJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to anyToJsonElement(it.value) })
    is Iterable<*> -> JsonArray(value.map { anyToJsonElement(it) })
    is Array<*> -> JsonArray(value.map { anyToJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}

/**
 * True when the element is a JSON object holding key; false for any other element.
 */
fun JsonElement.contains(key: String): Boolean = this is JsonObject && containsKey(key)
