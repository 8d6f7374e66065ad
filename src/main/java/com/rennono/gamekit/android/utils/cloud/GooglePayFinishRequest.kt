/*
 * Tells the cloud side that a Google Pay flow has finished and turns its reply into a Boolean
 * promise. An empty JSON object is wrapped in a SendMessage with a fresh id. The message and its
 * pending promise go into MassageManager's messages map when connected, or into preMessages to
 * wait otherwise. Any reply resolves the returned promise to true, and a failure is passed on as a
 * rejection.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal object GooglePayFinishRequest : () -> Promise<Boolean> {
    override fun invoke(): Promise<Boolean> {
        val promise = Promise<Boolean>()

        MassageManager.apply {
            val messagePromise = Promise<JsonElement>()
            val element = JSON.stableJSON.encodeToJsonElement(mapOf<String, String>())
            val message = SendMessage(generateMsgId(), MessageAction.GOOGLE_PAY_FINISH.actionName, element)
            if (isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                messages[message] = messagePromise
            } else {
                // Held until the connection is up
                preMessages[message] = messagePromise
            }
            // The reply payload is ignored; only success or failure matters to callers.
            messagePromise.then {
                promise.resolve(true)
            }.otherwise {
                promise.reject(it)
            }
        }

        return promise
    }
}
