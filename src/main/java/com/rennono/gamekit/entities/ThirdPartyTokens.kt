/*
 * Collects adjust and admob token strings from an optional "tokens" object in parsed JSON into two
 * maps; the empty constructor leaves both maps empty.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ThirdPartyTokens() {

    var adjust = mutableMapOf<String, String>()
    var admob = mutableMapOf<String, String>()

    constructor(element: JsonElement) : this() {
        // Throws unless the element is a JSON object; without a tokens key both maps stay empty.
        if (element.jsonObject.contains("tokens")) {

            val tokens = element.jsonObject["tokens"]
            tokens?.let {
                if(it.jsonObject.contains("adjust")) {
                    val adjustTokens = it.jsonObject["adjust"]!!
                    adjustTokens.jsonObject.forEach {
                        // content gives unquoted text; nested objects or arrays throw.
                        adjust[it.key] = it.value.jsonPrimitive.content
                    }
                }
                if(it.jsonObject.contains("admob")) {
                    val adMobTokens = it.jsonObject["admob"]!!
                    adMobTokens.jsonObject.forEach {
                        admob[it.key] = it.value.jsonPrimitive.content
                    }
                }
            }
        }
    }
}
