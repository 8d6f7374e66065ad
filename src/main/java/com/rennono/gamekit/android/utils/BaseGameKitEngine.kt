/*
 * Implements the game kit's engine for Android by tying together shared storage, analytics
 * reporting, billing, HTTP, timers, helper utilities and the UI prompts the kit asks for. Each
 * storage and the payment handler is built once per instance, and the same object is returned on
 * every call. In contrast, the HTTP engine and the timer are created fresh on each call. Prompt
 * methods read the current player and the current activity and return promises that settle when
 * the dialog or login screen finishes. The helper object runs shell network commands on the IO
 * dispatcher and hands back a Waitable that blocks until the command has finished.
 */
package com.rennono.gamekit.android.utils

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.appsflyer.AppsFlyerLib
import com.rennono.gamekit.GameKitEngineInterface
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitBindDialogActivity
import com.rennono.gamekit.android.activity.GameKitDialogUtilsActivity
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.payment.GameKitBaseBilling
import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.http.FuelHttpEngine
import com.rennono.gamekit.http.RestfulHttpEngine
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.PaymentHandlerInterface
import com.rennono.gamekit.reasons.WillReachMaxTimeAntiAddictionReason
import com.rennono.gamekit.storage.MutableKVStorage
import com.rennono.gamekit.storage.ReadonlyKVStorage
import com.rennono.gamekit.utils.JvmTimerEngine
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.rennono.gamekit.utils.TimerEngine
import com.rennono.gamekit.utils.ToolFunctionInterface
import com.rennono.gamekit.utils.Waitable
import com.oasis.sdk.R

import java.math.BigInteger
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Parcelable support carries no state: writing adds no fields, and reading builds a new engine
 * through the no-argument constructor, so it gets its own storage objects.
 */
open class BaseGameKitEngine() : GameKitEngineInterface, Parcelable {
    /**
     * The two named persistent stores keep event and payment records apart from the default
     * persistent store. Session storage sits beside them for data scoped to the session.
     */
    private val eventLogStorage: MutableKVStorage = PersistentMutableKVStorage("eventLog")
    private val packageSettings: ReadonlyKVStorage = ReadonlyStorage()
    private val persistentStorage: MutableKVStorage = PersistentMutableKVStorage()
    private val sessionStorage: MutableKVStorage = SessionMutableKVStorage()
    private val paymentOrderStorage: MutableKVStorage = PersistentMutableKVStorage("paymentLog")

    private val paymentHandler: PaymentHandlerInterface = GameKitBaseBilling()

    override fun getEventLogStorage() = eventLogStorage
    override fun getPackageSettings() = packageSettings
    override fun getPersistentStorage() = persistentStorage
    override fun getSessionStorage() = sessionStorage
    override fun getPaymentOrderStorage() = paymentOrderStorage

    /**
     * Only String, Boolean, Int, Long, Char, Float and Double values become callback parameters,
     * as text. For example, mapOf("level" to 5, "tags" to listOf("a")) sends only level="5", and
     * the list is dropped. A null or empty map still tracks the event, with no parameters.
     */
    override fun adjustLogEvent(eventToken: String, params: Map<String, Any>?) {
        val adjustEvent = AdjustEvent(eventToken)
        params?.takeIf { it.isNotEmpty() } ?.let { pairs ->
            for ((key, value) in pairs) {
                when (value) {
                    is String, is Boolean, is Int, is Long, is Char, is Float, is Double ->  adjustEvent.addCallbackParameter(key, value.toString())
                }
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    /**
     * The player id goes both on this event and into the session callback parameters, so later
     * Adjust events also carry it. When no player is logged in, an empty string is used.
     */
    override fun adjustLogRevenue(eventToken:String,amount: Double, currency: String , orderId:String) {
        mdebug("adjustLogRevenue  $eventToken $amount $currency")
        val event = AdjustEvent(eventToken)
        event.setRevenue(amount, currency)
        event.setOrderId(orderId)
        event.addCallbackParameter("player_id", GameKitBridge.baseGameKit.currentPlayer?.playerId ?:"")
        Adjust.addSessionCallbackParameter("player_id",GameKitBridge.baseGameKit.currentPlayer?.playerId ?:"")
        Adjust.trackEvent(event)
    }
    override fun appsFlyerLogEvent(name: String, params: Map<String, Any>?) {
        mdebug("appsFlyerLogEvent start $name $params")
        AppsFlyerLib.getInstance().logEvent(GameKitBridge.application, name, params)
        mdebug("appsFlyerLogEvent end $name $params")

    }

    override fun firebaseLogEvent(name: String, params: Map<String, Any>?) {
    }


    override fun facebookLogEvent(name: String, params: Map<String, Any>?) {
    }

    override fun getPaymentHandler() = this.paymentHandler



    override fun sdkInitSuccess() {
    }

    /**
     * Hashing, decoding, JSON conversion and network diagnostics for the shared kit. Each failure
     * path either returns a fallback value or, for network commands, still calls the callback.
     */
    private val toolFunctions = object : ToolFunctionInterface {
        // BigInteger(1, digest) reads the 16 digest bytes as a positive number. Formatting with
        // %032x puts back leading zeros, so a digest that begins 00 0f still yields 32 hex
        // characters instead of 30.
        override fun md5(str: String): String {
            return str.toByteArray()
                .let { bytes ->
                    MessageDigest.getInstance("MD5").digest(bytes)
                }
                .let { BigInteger(1, it) }
                .let { String.format("%032x", it) }
        }
        // The input is decoded as standard Base64 and the bytes are read as UTF-8. Malformed input
        // prints the stack trace and returns an empty string.
        override fun decodeBase64(str: String): String {
            return try {
                Base64.decode(str, Base64.DEFAULT).toString(Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
        // If JSONObject cannot build from the map, the result is an empty JSON object, "{}", and
        // the error is not passed up.
        override fun mapToJson(params: Map<String, Any>): String {
            return try {
                JSONObject(params).toString()
            } catch (e: Exception) {
                JSONObject().toString()
            }
        }
        override fun rc4(key: String, str: String): ByteArray {
            return RC4Util.encrypt(key,str)
        }
        override fun netPing(count: Int, target: String, callback: (result: List<String>) -> Unit): Waitable {
            // The count and target are put straight into the shell command line, for example "ping
            // -c 4 host".
            return execNetworkCommand("ping -c $count $target", callback)
        }
        override fun netTraceroute(target: String, port: String, maxHop: Int, callback: (result: List<String>) -> Unit): Waitable {
            return execTracerouteCommand(target, maxHop ,callback)
        }
        // The command runs asynchronously on the IO dispatcher, and its stdout lines are collected
        // one by one. The callback sits in finally, so it is called even when exec or reading
        // fails, with whatever lines were read up to that point.
        private fun execNetworkCommand(command: String, callback: (result: List<String>) -> Unit) : Waitable {
            val deferred = CoroutineScope(Dispatchers.IO).async {
                mdebug("[start cmd]: execNetworkCommand -> $command")
                val records = mutableListOf<String>()
                try {
                    val process: Process = Runtime.getRuntime().exec(command)
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    var line: String? = reader.readLine()
                    mdebug("[start cmd]: $command | pid=$process")
                    while (line != null) {
                        mdebug("[=>] $line")
                        records.add(line)
                        line = reader.readLine()
                    }
                    reader.close()
                    process.destroy()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    callback(records)
                }
            }
            // Calling await blocks the caller's thread until the coroutine, and with it the
            // callback, has completed. Calling it on the main thread would stall the UI for as
            // long as the command runs.
            return object : Waitable() {
                override fun await() {
                    super.await()
                    runBlocking {
                        deferred.await()
                    }
                }
            }
        }

        // Runs the traceroute helper on the IO dispatcher. That helper delivers results to the
        // callback, and the returned Waitable blocks the same way as the one for ping.
        private fun execTracerouteCommand(target: String, maxHop: Int, callback: (result: List<String>) -> Unit): Waitable {
            val deferred = CoroutineScope(Dispatchers.IO).async {
                TracerouteWithPing().executeTraceroute(target, maxHop, callback)
            }
            return object : Waitable() {
                override fun await() {
                    super.await()
                    runBlocking {
                        deferred.await()
                    }
                }
            }
        }
    }
    override fun getToolFunctions(): ToolFunctionInterface {
        return this.toolFunctions
    }

    constructor(parcel: Parcel) : this()

    /**
     * A new HTTP engine is built on every call, so callers do not share engine state.
     */
    override fun getHttpEngine(): RestfulHttpEngine {
        return FuelHttpEngine()
    }
    override fun getTimer(): TimerEngine {
        return JvmTimerEngine()
    }
    /**
     * Both branches open the login screen for the history entry's platform. Only when no current
     * player exists is the extra false argument passed.
     */
    override fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player> {
        mdebug("promptAutoLogin ${ActivityUtil.getCurrentActivity().localClassName}")
        val platform = loginHistory.platform
        if (GameKitBridge.baseGameKit.currentPlayer != null) {
            return GameKitFragmentLoginActivity.showLogin(
                ActivityUtil.getCurrentActivity(), platform
            )
        } else {
            return GameKitFragmentLoginActivity.showLogin(
                ActivityUtil.getCurrentActivity(), platform
            , false)
        }
    }

    /**
     * The dismissal action leaves the SDK activity and then ends the whole process, so the game
     * cannot carry on past a device block.
     */
    override fun promptDeviceBlock(expToken:String): PromiseInterface<Unit> {
        return DialogUtil.showBlocked(WebURLKit.feedback(WebURLKit.FeedbackType.DEVICE_BLOCK,expToken), R.string.gamekit_blocked_login_detail_device, null, {
            GameKitBridge.exitSdkActivity()
            System.exit(0)
        }, true)
    }
    override fun promptIDFA():  PromiseInterface<Unit> {
        return Promise.resolvedPromise(Unit)
    }

    override fun promptIPBlock(expToken:String): PromiseInterface<Unit> {
        return DialogUtil.showBlocked(WebURLKit.feedback(WebURLKit.FeedbackType.IP_BLOCK,expToken), R.string.gamekit_blocked_login_detail_ip, null, {
            GameKitBridge.exitSdkActivity()
            System.exit(0)
        }, true)
    }

    /**
     * Unlike the device and IP blocks, this passes no exit action, so the app keeps running after
     * the dialog.
     */
    override fun promptPlayerBlock(expToken:String): PromiseInterface<Unit> {
        return DialogUtil.showBlocked(WebURLKit.feedback(WebURLKit.FeedbackType.PLAYER_BLOCK,expToken), R.string.gamekit_blocked_login_detail_account, null, null)
    }
    override fun promptNetworkError() {
        ToastUtil.showL(R.string.gamekit_reason_network_error)
    }

    override fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player> {
        // The screen is chosen on whether the player is present and not expired. An absent player
        // and an expired player both take the branch that passes false.
        if (GameKitBridge.baseGameKit.currentPlayer != null && !GameKitBridge.baseGameKit.currentPlayer?.isExpired()!!) {
            return GameKitFragmentLoginActivity.showLoginHistory(
                ActivityUtil.getCurrentActivity(),
            )
        } else {
            return GameKitFragmentLoginActivity.showLoginHistory(
                ActivityUtil.getCurrentActivity(), false
            )
        }
    }
    /**
     * A warning that the time limit is near is only shown as a toast and resolves at once, so play
     * goes on. Any other reason shows the exit dialog when a player is logged in, and otherwise
     * falls back to a toast with a resolved promise.
     */
    override fun promptAntiAddiction(reason: Throwable) :PromiseInterface<Unit> {
        if (reason is WillReachMaxTimeAntiAddictionReason) {
            reason.message?.let { ToastUtil.showL(it) } // 及时 toast 出来余额时间提示
            return Promise.resolvedPromise(Unit)
        }
        return if (GameKitBridge.baseGameKit.currentPlayer != null) {
            DialogUtil.showExit(reason.message?:"")
        }else {
            reason.message?.let { ToastUtil.showL(it) }
            Promise.resolvedPromise(Unit)
        }

    }

    override fun promptVerifyRealName(reason: Throwable) :PromiseInterface<Unit> {
        // When the reason has no message, the built-in real-name verification text is shown
        // instead.
        return DialogUtil.showRealName(message = reason.message?:"根据国家政策规定，为了保护您的合法权益，您需要进行实名认证后才可继续游戏，请尽快完成认证。", false)
    }

    override fun showConfirmAgreementView(): PromiseInterface<Unit> {
        return GameKitDialogUtilsActivity.showDialog(1)
    }

    override fun showConnectNoticeView(): PromiseInterface<Unit> {
        return GameKitBindDialogActivity.showDialog()
    }

    override fun showLoginView(): PromiseInterface<Player> {
        mdebug("showLoginView ${ActivityUtil.getCurrentActivity().localClassName}")
        // Same branching as showLoginHistory: a present, unexpired player opens the two-argument
        // login, and anything else passes false.
        if (GameKitBridge.baseGameKit.currentPlayer != null && !GameKitBridge.baseGameKit.currentPlayer?.isExpired()!!) {
            return GameKitFragmentLoginActivity.showLogin(
                ActivityUtil.getCurrentActivity()
                , null
            )
        } else {
            return GameKitFragmentLoginActivity.showLogin(
                ActivityUtil.getCurrentActivity()
                , null
                , false)
        }

    }
    override fun showQuickLoginView(): PromiseInterface<Player> {
        return GameKitFragmentLoginActivity.quickLogin(ActivityUtil.getCurrentActivity())
    }

    /**
     * Always rejects, so callers must handle this login type through the promise's failure path.
     */
    override fun startGameCenterLogin(): PromiseInterface<Player> {// unsupported game center
        return Promise.rejectedPromise(Throwable("GameCenter login type is unavailable in Android"))
    }
    override fun promptPlayerTokenExpired() :PromiseInterface<Unit> {
        return DialogUtil.showLogin(ActivityUtil.getCurrentActivity())
    }
    override fun isEnterBack() :Boolean {
        return GameKitBridge.isEnterBack
    }


    override fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit> {
        return DialogUtil.showAccountDeletionDialog(deregister)
    }

    override fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> {
        return DialogUtil.promptActivateAccount(playerToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
    }

    /**
     * The creator lets the engine be rebuilt from a Parcel, and each rebuilt engine is a new
     * default instance.
     */
    companion object CREATOR : Parcelable.Creator<BaseGameKitEngine?> {
        override fun createFromParcel(parcel: Parcel): BaseGameKitEngine? {
            return BaseGameKitEngine(parcel)
        }

        override fun newArray(size: Int): Array<BaseGameKitEngine?> {
            return arrayOfNulls(size)
        }
    }

}
