/*
 * Runs request/reply exchanges over a cloud message channel. sendMessage wraps an action and a
 * JSON payload under a fresh id and returns a promise. It sends the message at once when
 * connected, and otherwise queues it. The connection callbacks run on the main thread: on connect
 * they flush the queue, and on disconnect they reject every request still waiting for a reply.
 * Incoming replies are matched by id and action to settle their promise, and unmatched ones are
 * only logged.
 */
package com.rennono.gamekit.android.utils.cloud.message

import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.exceptions.OperationCancelReason
import com.rennono.gamekit.payment.exceptions.UnknownReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

internal object MassageManager : CloudMsgManager.ICallback {
    
    private val tag: String? = MassageManager::class.simpleName
    
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    
    /**
     * Next request id. It starts at 0 and generateMsgId post-increments it, so the first requests
     * get 0, 1, 2.
     */
    private var msgId: Int = 0
    
    /**
     * Requests already sent and waiting for a reply, keyed by the sent message. A matching reply
     * settles the promise and removes the entry.
     */
    var messages: MutableMap<SendMessage, Promise<JsonElement>> = mutableMapOf()
    
    /**
     * Requests made while disconnected. They are held until onConnected sends them and moves them
     * into messages.
     */
    var preMessages: MutableMap<SendMessage, Promise<JsonElement>> = mutableMapOf()
    
    private var isConnected: Boolean = false
    
    /**
     * Invoked on the main thread, after the queued requests have been flushed on connect.
     */
    var connectedCallback: (() -> Unit)? = null
    
    fun isConnected(): Boolean {
        return isConnected
    }
    
    fun setConnected(isConnected: Boolean) {
        MassageManager.isConnected = isConnected
    }
    
    fun generateMsgId(): Int {
        return msgId++
    }
    
    @Throws(RemoteException::class)
    inline fun <reified T> sendMessage(
        action: MessageAction, data: T?
    ): PromiseInterface<JsonElement> {
        val promise = Promise<JsonElement>()
        
        // A null data still sends an empty JSON object, so the payload field is never null.
        val element = if (data != null) {
            JSON.stableJSON.encodeToJsonElement(data)
        } else {
            JSON.stableJSON.encodeToJsonElement(emptyMap<String, String>())
        }
        val message = SendMessage(
            generateMsgId(), action.actionName, element
        )
        
        // When connected, the message is sent now and registered for its reply. Otherwise it waits
        // in preMessages and its promise stays pending until a connection arrives.
        if (isConnected()) {
            CloudMsgManager.getInstance()
                .sendMsg(JSON.stableJSON.encodeToString(message))
            messages[message] = promise
        } else {
            preMessages[message] = promise
        }
        
        return promise
    }
    
    override fun onConnected() {
        // All three callbacks post to the main thread, so their updates to these maps happen on
        // one thread.
        mainThreadHandler.post {
            isConnected = true
            preMessages.forEach {
                CloudMsgManager.getInstance()
                    .sendMsg(JSON.stableJSON.encodeToString(it.key))
                messages[it.key] = it.value
            }
            // Cleared after the loop rather than inside it, so the map is not changed while it is
            // being iterated.
            preMessages.clear()
            
            connectedCallback?.invoke()
        }
    }
    
    override fun onDisconnected() {
        mainThreadHandler.post {
            isConnected = false
            // Only requests waiting for a reply fail here. Queued preMessages are left alone and
            // will still be sent on the next connect.
            messages.forEach { (_, promise) ->
                promise.reject(Throwable("disconnected"))
            }
            messages.clear()
        }
    }
    
    override fun onMessageReceived(msg: String?) {
        mainThreadHandler.post {
            mdebug("cloud receive msg: $msg")
            
            if (msg == null) {
                return@post
            }
            
            val msgJsonObject = JSON.stableJSON.decodeFromString<JsonObject>(msg)
            
            // The reply content sits under the top-level "d" key. A message without it is dropped.
            val data = msgJsonObject["d"] ?: run {
                mdebug("$tag: message format error.")
                return@post
            }
            
            val dataJsonObject = data.jsonObject
            
            try {
                val receiveMessage = JSON.stableJSON.decodeFromJsonElement<ReceiveMessage>(dataJsonObject)
                
                // A reply belongs to the pending request whose code equals the reply's id and
                // whose action matches.
                val matchMessage =
                    messages.keys.firstOrNull { it.code == receiveMessage.id && it.action == receiveMessage.action }
                
                if (matchMessage != null) {
                    val promise = messages[matchMessage]
                    
                    // Status 0 resolves with the reply payload, and -2 rejects with a cancel
                    // reason. Any other code, for example 5, maps to UNKNOWN and rejects with
                    // UnknownReason.
                    when (MessageState.getEnumByValue(receiveMessage.status.code)) {
                        MessageState.SUCCESS -> promise?.resolve(receiveMessage.receive)
                        MessageState.CANCEL -> promise?.reject(
                            OperationCancelReason(
                                receiveMessage.status.msg
                            )
                        )
                        else -> promise?.reject(UnknownReason(receiveMessage.status.msg))
                    }
                    // With the entry removed, a repeated reply for the same request no longer
                    // matches and goes on to handleOtherMessage.
                    if (messages.remove(matchMessage) != null) {
                        return@post
                    }
                }
                
                // No pending request matches this reply
                mdebug("$tag: message id: ${receiveMessage.id} not found.")
                handleOtherMessage(dataJsonObject)
            } catch (e: Exception) {
                // A reply that fails to decode is logged and ignored, and no promise is settled by
                // it.
                mdebug("$tag: message format error: ${e.message}.")
            }
        }
    }
    
    /**
     * Only logs the unmatched message; nothing else is done with it.
     */
    private fun handleOtherMessage(msgObject: JsonObject) {
        mdebug("$tag: handleOtherMessage: $msgObject")
        
    }
}
