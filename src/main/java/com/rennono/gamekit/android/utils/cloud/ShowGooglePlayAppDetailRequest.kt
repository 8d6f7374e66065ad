/*
 * Asks the cloud message channel to show the Google Play app detail page and reports the outcome
 * through a Boolean promise. Each call builds a message with a new id. If the channel is
 * connected, it sends the message at once and stores its reply promise in the sent map; otherwise
 * it stores the pair among pending messages. The reply promise then resolves the caller's promise
 * to true or rejects it with the same error.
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

internal object ShowGooglePlayAppDetailRequest : () -> Promise<Boolean> {

    override fun invoke(): Promise<Boolean> {
        val promise = Promise<Boolean>()
        val action = MessageAction.SHOW_GOOGLE_PLAY_APP_DETAIL
        val msgPromise = Promise<JsonElement>()
        // The action takes no arguments, so the payload is an empty JSON object.
        val message = SendMessage(MassageManager.generateMsgId(), action.actionName, JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>()))
        if (MassageManager.isConnected()) {
            CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
            MassageManager.messages[message] = msgPromise
        } else {
            // Not connected yet: keep the message pending
            MassageManager.preMessages[message] = msgPromise
        }
        msgPromise.then(ShowGooglePlayAppDetailResolve(promise))
            .otherwise(ShowGooglePlayAppDetailReject(promise))
        return promise
    }

}
