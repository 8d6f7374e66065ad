package com.rennono.gamekit.manager

import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.PurchasedStatistics
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.http.SdkApi
import com.rennono.gamekit.logging.mwarning
import com.rennono.gamekit.payment.entities.PackageSet
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.payment.entities.PayCountry
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.tracking.AdjustService
import com.rennono.gamekit.tracking.MDataEvent
import com.rennono.gamekit.mp.timestamp
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/** Calls path and turns the answer's data into a value; a failed call or an unreadable answer rejects. */
internal fun <T> request(path: String, body: Map<String, Any?> = emptyMap(), read: (JsonElement) -> T): PromiseInterface<T> {
    val result = Promise<T>()
    SdkApi.call(path, body).then { data -> result.resolve(read(data)) }.otherwise { e -> result.reject(e) }
    return result
}

internal fun <T> decodeList(element: JsonElement?, serializer: KSerializer<T>): MutableList<T> =
    if (element is JsonArray) JSON.stableJSON.decodeFromJsonElement(ListSerializer(serializer), element).toMutableList() else mutableListOf()

/**
 * The SDK's server-backed services. Each keeps what it fetched for the current player until
 * CacheDataManager drops it.
 */
internal object ServiceManager {
    val paymentService = PaymentService()
    val accountService = AccountService()
    val loginService = LoginService()
    val noticeService = NoticeService()
    val mdataService = MDataService()
    val adjustService = AdjustService()
}

internal class PaymentService {
    private var packages: PromiseInterface<PackageSet>? = null

    fun clear() {
        packages = null
    }

    /** The packages on sale for the current player; fetched once per player, again after a failure. */
    fun getPackages(): PromiseInterface<PackageSet> {
        packages?.takeIf { it.state != PromiseInterface.PromiseState.REJECTED }?.let { return it }
        return request("/payment/packages") { data ->
            val o = data.jsonObject
            PackageSet(
                decodeList(o["packages"], PaymentPackage.serializer()),
                decodeList(o["countries"], PayCountry.serializer()),
                decodeList(o["channels"], PayChannel.serializer()),
            )
        }.also { packages = it }
    }

    fun placeOrder(pkg: PaymentPackage, role: GameRole?): PromiseInterface<PayOrder> =
        request("/payment/order", mapOf("productId" to pkg.productId, "channel" to pkg.channel.code, "role_id" to role?.roleID, "server_id" to role?.serverID, "extension" to pkg.extensionParam)) {
            JSON.stableJSON.decodeFromJsonElement(PayOrder.serializer(), it)
        }

    /** Hands the store's receipt to the server, which checks it and delivers the goods; resolves with the player's purchase totals. */
    fun verifyOrder(order: PayOrder): PromiseInterface<PurchasedStatistics> = request("/payment/verify", mapOf(
        "orderId" to order.orderId,
        "channelToken" to order.channelToken,
        "channelOrderId" to order.channelOrderId,
        "signature" to order.channelSignature,
        "originalJson" to order.originalJson,
    )) { PurchasedStatistics(it) }

    fun checkDelivery(order: PayOrder): PromiseInterface<String> =
        request("/payment/delivery", mapOf("orderId" to order.orderId)) { status(it) }

    fun historyOrders(): PromiseInterface<Array<PayOrder>> =
        request("/payment/history") { decodeList(it, PayOrder.serializer()).toTypedArray() }

    private fun status(data: JsonElement) = (data.jsonObject["status"] as? JsonPrimitive)?.contentOrNull ?: ""
}

internal class AccountService {
    private var platforms: PromiseInterface<List<PlatformConnectionInfo>>? = null

    fun clear() {
        platforms = null
    }

    fun fetchConnectedPlatforms(): PromiseInterface<List<PlatformConnectionInfo>> {
        platforms?.takeIf { it.state != PromiseInterface.PromiseState.REJECTED }?.let { return it }
        return request("/account/platforms") { decodeList(it, PlatformConnectionInfo.serializer()).toList() }
            .also { platforms = it }
    }

    fun saveRoleRecord(role: GameRole): PromiseInterface<Unit> =
        request("/roles/save", mapOf("role" to Json.parseToJsonElement(role.toString()))) { }
}

/**
 * Login history of this device, newest first, one entry per player and account kind; kept in the
 * engine's persistent storage.
 */
internal class LoginService {
    private val key = "login_history"

    fun fetchLoginHistory(): PromiseInterface<List<LoginHistory>> = Promise.resolvedPromise(histories())

    fun histories(): List<LoginHistory> {
        val text = Globals.gameEngine?.getPersistentStorage()?.get(key).orEmpty()
        if (text.isEmpty()) return emptyList()
        return try {
            decodeList(Json.parseToJsonElement(text), LoginHistory.serializer())
        } catch (e: Exception) {
            mwarning("[LoginService] unreadable login history: ${e.message}")
            emptyList()
        }
    }

    fun add(history: LoginHistory) {
        val list = listOf(history) + histories().filterNot { it.playerId == history.playerId && it.platform == history.platform }
        Globals.gameEngine?.getPersistentStorage()?.set(key, JSON.stableJSON.encodeToString(ListSerializer(LoginHistory.serializer()), list))
    }
}

internal class NoticeService {
    /** Unread news for the current player, as last fetched. */
    var tipsNumber: Int = 0
        private set

    fun clear() {
        tipsNumber = 0
    }

    fun fetchNews(): PromiseInterface<Int> =
        request("/news") { ((it.jsonObject["count"] as? JsonPrimitive)?.intOrNull ?: 0).also { n -> tipsNumber = n } }
}

/**
 * Events for the SDK's data server: stored in the event log first, then posted in batches, and
 * removed from storage only once the server took them.
 */
internal class MDataService {
    private var index = 0
    private var posting = false

    fun submitEvent(event: MDataEvent) {
        index = (index + 1) % Int.MAX_VALUE
        Globals.gameEngine?.getEventLogStorage()?.set("mdata_event_log_${timestamp}_$index", event.toString())
    }

    /** batch: the JSON array text to post and the storage keys it came from. */
    fun startEventLogConsumer(batch: Pair<String, List<String>>) {
        if (posting) return
        posting = true
        request("/mdata/events", mapOf("events" to Json.parseToJsonElement(batch.first))) { }
            .then { _ -> batch.second.forEach { Globals.gameEngine?.getEventLogStorage()?.remove(it) } }
            .eventually { posting = false }
    }
}
