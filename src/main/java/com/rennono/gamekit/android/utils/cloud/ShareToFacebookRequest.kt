/*
 * Asks the cloud side to share a link, an image or both to Facebook and reports success as a
 * Boolean promise. Only the non-null inputs go into the payload. It travels through MassageManager
 * like the other cloud requests: sent now when connected, otherwise held until the connection is
 * up.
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

internal class ShareToFacebookRequest(
    private val url: String?,
    private val image: String?,
) : () -> Promise<Boolean> {
    override fun invoke(): Promise<Boolean> {
        val promise = Promise<Boolean>()

        val data: MutableMap<String, String> = mutableMapOf()

        // With neither input the promise is rejected at once and no message is built or sent.
        if (url == null && image == null) {
            promise.reject(Throwable("url and image can't be null at the same time"))
        } else {
            // Keys are added only for present values, so url "a" with a null image yields the
            // payload {"url":"a"}.
            url?.apply { data["url"] = this }
            image?.apply { data["image"] = this }

            MassageManager.apply {
                val messagePromise = Promise<JsonElement>()
                val element = JSON.stableJSON.encodeToJsonElement(data)
                val message = SendMessage(generateMsgId(), MessageAction.FACEBOOK_SHARE.actionName, element)
                if (isConnected()) {
                    CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                    messages[message] = messagePromise
                } else {
                    // Held until the connection is up
                    preMessages[message] = messagePromise
                }
                // Any reply resolves true; its payload is never read.
                messagePromise.then {
                    promise.resolve(true)
                }.otherwise {
                    promise.reject(it)
                }
            }
        }

        return promise
    }
}
