/*
 * Builds a login message with no parameters for the cloud and returns a typed promise for its
 * result. A separate JSON-level promise is stored against the message itself as the map key. When
 * MassageManager reports a connection, the encoded message goes out at once through
 * CloudMsgManager and is kept in messages. Otherwise it is only put in preMessages and nothing is
 * sent here.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GoogleLoginResult
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.utils.Promise
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Sends a Google login request to the cloud; the message is queued until the connection is up.
 */
internal object GoogleLoginRequest : () -> Promise<GoogleLoginResult> {

    override fun invoke(): Promise<GoogleLoginResult> {
        val promise = Promise<GoogleLoginResult>()

        val action: MessageAction = MessageAction.GOOGLE_LOGIN
        // The login action takes no parameters, so an empty map is what gets encoded as the params
        // element.
        val param = emptyMap<String, String>()

        val localPromise = Promise<JsonElement>()

        with(MassageManager) {
            val sendMsg = SendMessage(
                code = generateMsgId(),
                action = action.actionName,
                params = JSON.stableJSON.encodeToJsonElement(param),
            )
            
            if (isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(sendMsg))
                messages[sendMsg] = localPromise
            } else {
                preMessages[sendMsg] = localPromise
            }           
        }

        // The JSON reply goes to GoogleLoginThen, which holds the caller's promise and settles it.
        // A rejection of localPromise is passed straight to the caller's promise.
        localPromise.then(GoogleLoginThen(promise)).otherwise {
            promise.reject(it)
        }
        return promise
    }
}
