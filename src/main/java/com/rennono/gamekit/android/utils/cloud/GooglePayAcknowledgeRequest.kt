/*
 * Asks the cloud to acknowledge one purchase token and decodes the JSON reply into a
 * GooglePayAcknowledgeResult. Two promises are involved. MassageManager's maps hold localPromise
 * against the outgoing message. The returned promise is settled only by the then/otherwise chain
 * below, so the caller never handles raw JSON.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GooglePayAcknowledgeResult
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Asks the cloud to acknowledge a Google Play purchase identified by its token.
 */
internal class GooglePayAcknowledgeRequest(private val token: String) : () -> Promise<GooglePayAcknowledgeResult> {

    override fun invoke(): Promise<GooglePayAcknowledgeResult> {
        val promise = Promise<GooglePayAcknowledgeResult>()

        val action: MessageAction = MessageAction.GOOGLE_PAY_ACKNOWLEDGE
        // The token is the only parameter and is sent under the key "token".
        val param = mapOf(
            "token" to token,
        )

        val localPromise = Promise<JsonElement>()

        with(MassageManager) {
            val sendMsg = SendMessage(
                code = generateMsgId(),
                action = action.actionName,
                params = JSON.stableJSON.encodeToJsonElement(param),
            )

            // When connected, the encoded message is sent first and then its promise is stored in
            // messages. Otherwise the pair only goes into preMessages and nothing is sent by this
            // call.
            if (isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(sendMsg))
                messages[sendMsg] = localPromise
            } else {
                preMessages[sendMsg] = localPromise
            }           
        }

        // The reply is decoded with the same stableJSON instance used to encode the request.
        // Rejections reach the caller unchanged.
        localPromise.then {
            promise.resolve(JSON.stableJSON.decodeFromJsonElement<GooglePayAcknowledgeResult>(it))
        }.otherwise {
            promise.reject(it)
        }
        
        return promise
    }
}
