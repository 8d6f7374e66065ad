/*
 * Sends every SDK request through the engine's HTTP engine and turns the answer into a promise.
 * call merges the fixed fields with the caller's body, posts it, and settles its own promise. Code
 * OK resolves with data. Any other code, or an unreadable body, rejects with
 * ServerAnswerException. A transport failure rejects with the engine's error and is reported
 * through tracking, together with a ping. Globals must hold an engine and a server URL before any
 * call.
 */
package com.rennono.gamekit.http

import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.logging.mwarning
import com.rennono.gamekit.tracking.TrackingEventName
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.io.IOException
import java.net.URL

/**
 * A server answer other than success: code says what (see SdkApi), data carries what the answer
 * adds (a feedback token, a deregistration, a player token).
 */
class ServerAnswerException(val code: Int, message: String, val data: JsonElement) : Exception(message)

/**
 * JSON calls to the SDK server at the package setting gamekit_server_url: POST <path> with a JSON
 * object, answered with {"code", "message", "data"}. Every call carries the game, device,
 * language and, when signed in, the player's token.
 */
internal object SdkApi {
    /**
     * OK is the only code that resolves a call; every other code rejects with a
     * ServerAnswerException that carries it.
     */
    const val OK = 0
    const val DEVICE_BLOCKED = 1001
    const val IP_BLOCKED = 1002
    const val PLAYER_BLOCKED = 1003
    const val USER_NOT_EXIST = 1101
    const val CREDENTIAL_MISMATCH = 1102
    const val CODE_INVALID = 1103
    const val USER_EXISTS = 1104
    const val DELETION_PENDING = 1201
    const val NOT_ACTIVATED = 1202
    const val AGREEMENT_REQUIRED = 1203
    const val ID_ALREADY_VERIFIED = 1301
    const val TOKEN_EXPIRED = 2001

    /**
     * Unknown keys are skipped, and a null or unknown enum value for a field that has a default
     * falls back to that default.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    fun call(path: String, body: Map<String, Any?> = emptyMap()): PromiseInterface<JsonElement> {
        val result = Promise<JsonElement>()
        // Without an engine no request is built at all.
        val engine = Globals.gameEngine ?: return Promise.rejectedPromise(IllegalStateException("no engine"))
        // Merged as base + body, so a key the caller also passes, such as "lang", replaces the
        // base value; player_token is "" when nobody is signed in.
        val base = mapOf(
            "game_code" to Globals.clientInfo.gameCode,
            "device_id" to Globals.clientInfo.deviceId,
            "lang" to Globals.currentLanguage.lang,
            "player_token" to (Globals.currentPlayer?.playerToken ?: ""),
        )
        if (Globals.serverUrl.isEmpty()) {
            return Promise.rejectedPromise(IOException("no server address: package setting ${Globals.SERVER_URL_KEY} is empty"))
        }
        val response = engine.getHttpEngine().post(Globals.serverUrl + path, toJson(base + body).toString())
        response.then { r ->
            val answer = try { json.parseToJsonElement(r.body).jsonObject } catch (e: Exception) {
                // A body that is not a JSON object rejects with the HTTP status as code and at
                // most the first 200 characters of the body as message.
                return@then result.reject(ServerAnswerException(r.statusCode, "unreadable answer: ${r.body.take(200)}", JsonNull))
            }
            // A missing or non-integer code falls back to the HTTP status: {"message":"x"} with
            // status 200 still rejects with code 200, since only 0 is OK.
            val code = (answer["code"] as? JsonPrimitive)?.intOrNull ?: r.statusCode
            // Defaults to JsonNull, so both the resolved value and the exception always carry
            // data.
            val data = answer["data"] ?: JsonNull
            if (code == OK) result.resolve(data)
            else result.reject(ServerAnswerException(code, (answer["message"] as? JsonPrimitive)?.contentOrNull ?: "", data))
        }
        // A rejection of the engine's promise, such as no answer or a timeout, is passed on
        // unchanged.
        response.otherwise { e ->
            result.reject(e)
            // The caller's promise is settled before the report; the report catches its own
            // failures.
            reportNetworkFailure(path, e)
        }
        return result
    }

    /** A call that got no answer is reported, with a ping of the server's host to tell why. */
    private fun reportNetworkFailure(path: String, e: Throwable) {
        // Any failure here, such as a serverUrl that URL cannot parse, only logs a warning.
        try {
            val kit = Globals.trackingKit
            kit.logEvent(TrackingEventName.SDK_HTTP_RESPONSE_ERROR, mapOf("path" to path, "error" to e.toString()), TrackingKit.MDATA)
            val host = URL(Globals.serverUrl).host
            // The ping's output lines arrive later and are joined by newlines into a second event;
            // without an engine or tool functions, no ping is sent.
            Globals.gameEngine?.getToolFunctions()?.netPing(3, host) { lines ->
                kit.logEvent(TrackingEventName.SDK_NETWORK_PING, mapOf("target" to host, "result" to lines.joinToString("\n")), TrackingKit.MDATA)
            }
        } catch (failure: Exception) {
            mwarning("[SdkApi] network failure not reported: ${failure.message}")
        }
    }

    /**
     * Converts recursively: map keys go through toString, iterables become arrays, enums become
     * their name, and anything else becomes its toString text. For example, mapOf("ids" to
     * listOf(1, 2)) gives {"ids":[1,2]}.
     */
    fun toJson(v: Any?): JsonElement = when (v) {
        // A null value is sent as JSON null, not left out, so a missing role is sent with
        // "role_id": null.
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Enum<*> -> JsonPrimitive(v.name)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(v.map { toJson(it) })
        else -> JsonPrimitive(v.toString())
    }
}
