/*
 * Asks the cloud to consume one purchase token. It builds the same token-only message as the
 * acknowledge request, but under the GOOGLE_PAY_CONSUME action. The returned promise resolves with
 * the decoded GooglePayConsumeResult, or rejects with whatever error settles localPromise.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GooglePayConsumeResult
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
 * Asks the cloud to consume a Google Play purchase identified by its token.
 */
internal class GooglePayConsumeRequest(private val token: String) : () -> Promise<GooglePayConsumeResult> {

    override fun invoke(): Promise<GooglePayConsumeResult> {
        val promise = Promise<GooglePayConsumeResult>()

        val action: MessageAction = MessageAction.GOOGLE_PAY_CONSUME
        val param = mapOf(
            "token" to token,
        )

        val localPromise = Promise<JsonElement>()

        with(MassageManager) {
            // generateMsgId supplies the code carried inside the message. The whole SendMessage
            // object, not just that code, is what keys the entry in messages or preMessages.
            val sendMsg = SendMessage(
                code = generateMsgId(),
                action = action.actionName,
                params = JSON.stableJSON.encodeToJsonElement(param),
            )

            // Only a connected state sends immediately; when disconnected, the message and its
            // promise wait in preMessages.
            if (isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(sendMsg))
                messages[sendMsg] = localPromise
            } else {
                preMessages[sendMsg] = localPromise
            }
        }

        // The reply element is decoded into GooglePayConsumeResult before the caller's promise is
        // resolved. The otherwise branch forwards failures unchanged.
        localPromise.then {
            promise.resolve(JSON.stableJSON.decodeFromJsonElement<GooglePayConsumeResult>(it))
        }.otherwise {
            promise.reject(it)
        }

        return promise
    }
}
