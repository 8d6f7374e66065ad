/*
 * Declares what a host platform implements for the core: key-value storages, tracking sinks,
 * tools, HTTP and timer engines, the payment handler, and the player-facing prompts. BaseGameKit
 * takes a single implementation, puts it in Globals, and uses the promise-returning prompts to
 * decide whether a login resolves, reruns or rejects.
 */
package com.rennono.gamekit

import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.http.RestfulHttpEngine
import com.rennono.gamekit.payment.PaymentHandlerInterface
import com.rennono.gamekit.storage.MutableKVStorage
import com.rennono.gamekit.storage.ReadonlyKVStorage
import com.rennono.gamekit.utils.PromiseInterface
import com.rennono.gamekit.utils.TimerEngine
import com.rennono.gamekit.utils.ToolFunctionInterface

/**
 * What the host platform gives the core: storages, tracking back ends, tools, HTTP, a timer, the
 * payment handler, and the prompts BaseGameKit asks for when a login or a server answer needs the
 * player.
 */
interface GameKitEngineInterface {
    fun getEventLogStorage(): MutableKVStorage
    fun getPackageSettings(): ReadonlyKVStorage
    /**
     * BaseGameKit stores the serialized player here and reads it back when a new instance starts.
     */
    fun getPersistentStorage(): MutableKVStorage
    fun getSessionStorage(): MutableKVStorage
    /**
     * Holds order ids between a store payment and a successful server verification.
     */
    fun getPaymentOrderStorage(): MutableKVStorage

    fun adjustLogEvent(adjustToken: String, params: Map<String, Any>?)
    fun adjustLogRevenue(eventToken: String, amount: Double, currency: String, orderId: String)
    fun appsFlyerLogEvent(name: String, params: Map<String, Any>?)
    fun firebaseLogEvent(name: String, params: Map<String, Any>?)
    fun facebookLogEvent(name: String, params: Map<String, Any>?)

    fun getPaymentHandler(): PaymentHandlerInterface
    fun sdkInitSuccess()
    fun getToolFunctions(): ToolFunctionInterface
    fun getHttpEngine(): RestfulHttpEngine
    fun getTimer(): TimerEngine

    /**
     * The prompts that return Player are login flows; login() returns their promise to the game as
     * is.
     */
    fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player>
    /**
     * The three block prompts receive the answer's exp_token ("" when it is absent), and the login
     * rejects after them instead of rerunning.
     */
    fun promptDeviceBlock(expToken: String): PromiseInterface<Unit>
    fun promptIDFA(): PromiseInterface<Unit>
    fun promptIPBlock(expToken: String): PromiseInterface<Unit>
    fun promptPlayerBlock(expToken: String): PromiseInterface<Unit>
    /**
     * Returns nothing and is not awaited; callers show it for IOExceptions and carry on.
     */
    fun promptNetworkError()
    fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player>
    fun promptAntiAddiction(reason: Throwable): PromiseInterface<Unit>
    fun promptVerifyRealName(reason: Throwable): PromiseInterface<Unit>
    /**
     * If this resolves, BaseGameKit reports acceptance and reruns the login once; if it rejects,
     * the login rejects.
     */
    fun showConfirmAgreementView(): PromiseInterface<Unit>
    fun showConnectNoticeView(): PromiseInterface<Unit>
    fun showLoginView(): PromiseInterface<Player>
    fun showQuickLoginView(): PromiseInterface<Player>
    fun startGameCenterLogin(): PromiseInterface<Player>
    /**
     * Login flows wait on it before moving on or rejecting; playerCall and paymentReason show it
     * without waiting.
     */
    fun promptPlayerTokenExpired(): PromiseInterface<Unit>
    fun isEnterBack(): Boolean
    /**
     * If this resolves, the stopped login reruns once.
     */
    fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit>
    /**
     * If this resolves, the stopped login likewise reruns once.
     */
    fun promptActivateAccount(playerToken: String): PromiseInterface<Unit>
}

/** Property-form reads of the engine's getters (Kotlin cannot read a Kotlin getter as a property). */
val GameKitEngineInterface.eventLogStorage: MutableKVStorage get() = getEventLogStorage()
val GameKitEngineInterface.paymentHandler: PaymentHandlerInterface get() = getPaymentHandler()
