/*
 * Routes game-service actions (Google product queries, purchases, consume and acknowledge, logins,
 * Facebook sharing, Play store pages) through the cloud message channel and hands each one back as
 * a promise. `setup` must run first: it sets `isCloudGame`, registers a connect handler with
 * `MassageManager`, then initialises `CloudMsgManager`. Until `setup` runs, `runInEnvironment`
 * makes every action throw. Once the client connects, the handler fetches the device info, runs
 * the queued `clientPreparedTasks` and calls `setupCompleted`. `facebookLogin` builds its own
 * message, sending it at once when connected or parking it in `preMessages` until the client
 * connects.
 */
package com.rennono.gamekit.android.utils.cloud

import android.app.Application
import com.rennono.gamekit.android.utils.cloud.entity.FacebookLoginResult
import com.rennono.gamekit.android.utils.cloud.entity.GoogleLoginResult
import com.rennono.gamekit.android.utils.cloud.entity.GooglePayAcknowledgeResult
import com.rennono.gamekit.android.utils.cloud.entity.GooglePayConsumeResult
import com.rennono.gamekit.android.utils.cloud.entity.GooglePayResult
import com.rennono.gamekit.android.utils.cloud.entity.GoogleProductResult
import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object CloudGame {
    /**
     * Set only by `setup` and never reset.
     */
    internal var isCloudGame = false
    /**
     * Callbacks waiting for device info, run in insertion order by the connect handler and then
     * cleared.
     */
    internal val clientPreparedTasks = mutableListOf<(MicroDeviceInfo) -> Unit>()
    internal var microDeviceInfo: MicroDeviceInfo? = null
    /**
     * A later `setup` call replaces this callback, and the connect handler reads the field when it
     * fires, so only the latest callback is invoked.
     */
    internal var setupCompleted: ((MicroDeviceInfo) -> Unit)? = null

    /**
     * True only after `setup` has run and a device info reply has been stored.
     */
    private val setupDone: Boolean
        get() = isCloudGame && microDeviceInfo != null

    // region setup
    fun setup(application: Application, setupCompleted: (MicroDeviceInfo) -> Unit) {
        this.setupCompleted = setupCompleted
        // On a repeat `setup` after the info is known, the new callback runs immediately and the
        // channel is not initialised again.
        if (this.setupDone) {
            microDeviceInfo?.let { setupCompleted.invoke(it) }
        } else {
            isCloudGame = true

            MassageManager.connectedCallback = {
                minfo("getMicroDeviceInfNo Connected")
                CoroutineScope(Dispatchers.Main).launch {
                    // Suspends until a reply arrives, retrying on every timeout, so the code below
                    // can wait indefinitely.
                    getMicroDeviceInfoAsync()
                    microDeviceInfo?.let {
                        clientPreparedTasks.forEach { task ->
                            task.invoke(it)
                        }
                        // Clearing stops a later reconnect from running the same tasks twice;
                        // tasks added after the info is set run directly in
                        // `runWhenClientPrepared`.
                        clientPreparedTasks.clear()
                        this@CloudGame.setupCompleted?.invoke(it)
                    }
                }
            }

            CloudMsgManager.getInstance().setCallback(MassageManager)
            CloudMsgManager.getInstance().init(application)
        }
    }

    internal suspend fun getMicroDeviceInfoAsync() {
        try {
            // Each attempt is given 30,000 ms.
            withTimeout(30_000) {
                microDeviceInfo = getMicroDeviceInfo().awaitTheResult<MicroDeviceInfo>()
            }
        } catch (e: TimeoutCancellationException) {
            // Each timeout is logged and starts a fresh 30-second attempt, with no limit on the
            // number of attempts; other exceptions pass through to the caller.
            merror("getMicroDeviceInfoAsync timeout: ${e.message}")
            // keep asking until the client answers
            getMicroDeviceInfoAsync()
        }
    }

    internal fun getMicroDeviceInfo(): PromiseInterface<MicroDeviceInfo> =
        runInEnvironment { MicroDeviceInfoRequest() }

    fun runWhenClientPrepared(block: (MicroDeviceInfo) -> Unit) {
        // Outside a cloud game the block is logged and dropped, never run later.
        if (isCloudGame) {
            val microDeviceInfo = this.microDeviceInfo
            if (microDeviceInfo != null) {
                block.invoke(microDeviceInfo)
            } else {
                // Held until the connect handler has fetched the device info.
                clientPreparedTasks.add(block)
            }
        } else {
            merror("runWhenClientPrepared is not cloud game")
        }
    }

    // endregion

    // region Actions

    private fun <T> runInEnvironment(block: () -> T): T {
        // Throws instead of returning a rejected promise, so every public action throws
        // synchronously when called before `setup`.
        return when (isCloudGame) {
            true -> {
                block.invoke()
            }

            false -> {
                throw Throwable("not in cloud game")
            }
        }
    }

    // endregion

    // region GoogleProducts
    fun getGoogleProductsInfo(productIds: List<String>): PromiseInterface<GoogleProductResult> =
        runInEnvironment { GoogleProductsInfoRequest(productIds)() }

    public fun googlePurchase(
        productId: String,
        payOrder: PayOrder
    ): PromiseInterface<GooglePayResult> {
        return runInEnvironment { GooglePurchaseRequest(payOrder, productId)() }
    }

    fun googlePayConsume(token: String): PromiseInterface<GooglePayConsumeResult> =
        runInEnvironment { GooglePayConsumeRequest(token)() }

    fun googlePayAcknowledge(token: String): PromiseInterface<GooglePayAcknowledgeResult> =
        runInEnvironment { GooglePayAcknowledgeRequest(token)() }

    fun googlePayFinish(): PromiseInterface<Boolean> =
        runInEnvironment { GooglePayFinishRequest() }

    fun googleLogin(): PromiseInterface<GoogleLoginResult> =
        runInEnvironment { GoogleLoginRequest() }

    fun facebookLogin(): PromiseInterface<FacebookLoginResult> =
        runInEnvironment {
            val promise = Promise<FacebookLoginResult>()
            val response = Promise<JsonElement>()
            // An empty map encodes to an empty JSON object, the payload for this action.
            val data = JSON.stableJSON.encodeToJsonElement(mapOf<String, String>())
            val message = SendMessage(
                MassageManager.generateMsgId(),
                MessageAction.FACEBOOK_LOGIN.actionName,
                data
            )
            // When connected, the reply promise is stored in `messages` keyed by the sent message;
            // otherwise the message and its promise wait together in `preMessages`.
            if (MassageManager.isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                MassageManager.messages[message] = response
            } else {
                // queued until the client connects
                MassageManager.preMessages[message] = response
            }
            // Bridges the raw JSON reply to the typed promise, and a rejection of the reply passes
            // the same error through.
            response.then {
                promise.resolve(JSON.stableJSON.decodeFromJsonElement<FacebookLoginResult>(it))
            }.otherwise {
                promise.reject(it)
            }
            // Returned while still pending; it settles when the reply promise does.
            promise
        }

    fun shareToFacebook(url: String?, image: String?): PromiseInterface<Boolean> =
        runInEnvironment { ShareToFacebookRequest(url, image)() }

    fun showGooglePlayAppDetail(): PromiseInterface<Boolean> =
        runInEnvironment { ShowGooglePlayAppDetailRequest() }

    fun showGooglePlayAppReview(): PromiseInterface<Boolean> =
        runInEnvironment { ShowGooglePlayAppReviewRequest() }

    // endregion
}
