/*
 * Builds a map of code-to-rate strings from the "result" object of a JSON element; without
 * "result" the map stays empty.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExchangeRate() {
    var rate: MutableMap<String, String> = mutableMapOf()

    constructor(element: JsonElement) : this() {
        if (element.jsonObject.contains("result")) {
            val result = element.jsonObject["result"]?.jsonObject

            // Each value must be a JSON primitive and is stored as its raw text, so a rate of 1.25
            // becomes "1.25".
            result?.forEach { (code, value) ->
                this.rate[code] = value.jsonPrimitive.content
            }
        }
    }
}
