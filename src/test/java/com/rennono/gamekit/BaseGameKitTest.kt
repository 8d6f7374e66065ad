/*
 * Runs BaseGameKit's login, prompt, payment, event-upload and init rules against one SdkServer
 * that every test in the class shares; it is started before the first test and stopped after the
 * last. Each simulated app start gets its own TestEngine, which records the name of each prompt
 * and answers login-type views by logging in with the device. Handing the same MemoryStorage to
 * several engines is how a restart on one device is modelled. Server-side state is changed through
 * admin(), and await()/awaitFailure() make each promise synchronous before the assertions read it.
 */
package com.rennono.gamekit

import com.rennono.gamekit.entities.AccessTokenVerifiedCredentials
import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.entities.DeviceVerifiedCredentials
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.LocalGameConfig
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.http.FuelHttpEngine
import com.rennono.gamekit.http.RestfulHttpEngine
import com.rennono.gamekit.payment.PaymentHandlerInterface
import com.rennono.gamekit.payment.entities.DeliveryStatus
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.payment.entities.PaymentProcessToastType
import com.rennono.gamekit.payment.entities.PurchaseEvent
import com.rennono.gamekit.payment.exceptions.PaymentBlockReason
import com.rennono.gamekit.server.SdkServer
import com.rennono.gamekit.storage.MutableKVStorage
import com.rennono.gamekit.storage.ReadonlyKVStorage
import com.rennono.gamekit.utils.JvmTimerEngine
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.rennono.gamekit.utils.PromiseInterface.PromiseState
import com.rennono.gamekit.utils.TimerEngine
import com.rennono.gamekit.utils.ToolFunctionInterface
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * BaseGameKit's rules against the server stand-in, with an engine that records each prompt.
 */
class BaseGameKitTest {
    companion object {
        private lateinit var server: SdkServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 asks for any free port; the port actually bound is read back through
            // boundPort by TestEngine's default URL and by admin().
            server = SdkServer(0).start()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    /**
     * A missing key reads as "" rather than null, so callers such as the history check in the
     * first test can call contains on any key from allKeys() without a null check.
     */
    class MemoryStorage : MutableKVStorage {
        private val map = java.util.concurrent.ConcurrentHashMap<String, String>()
        override fun get(key: String) = map[key] ?: ""
        override fun set(key: String, value: String) { map[key] = value }
        override fun remove(key: String) { map.remove(key) }
        override fun allKeys() = map.keys.toList()
    }

    /** Store purchase that the test decides: paid with a receipt, or failed. */
    class TestPaymentHandler(private val fails: Boolean) : PaymentHandlerInterface {
        /**
         * Every order handed to startStorePurchase is added here before the outcome is decided, so
         * failed attempts count too; tests read the order id from it and count store attempts.
         */
        val orders = mutableListOf<PayOrder>()
        /**
         * Collects each reason passed to promoteUserInteraction; the payment test expects exactly
         * the PaymentBlockReason of the refused purchase here.
         */
        val interactions = mutableListOf<Throwable>()
        /**
         * Always picks the first channel offered; on an empty list first() throws
         * NoSuchElementException.
         */
        override fun showChannelListView(channelList: List<PayChannel>) = Promise.resolvedPromise(channelList.first())
        override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> {
            interactions += reason
            return Promise.resolvedPromise(Unit)
        }
        override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {}
        override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {}
        /**
         * On success the order gets a receipt built from its own id, e.g. order "o7" gets
         * channelToken "receipt-o7" and channelOrderId "GPA.o7"; when fails is set, the promise is
         * rejected and neither field is touched.
         */
        override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
            orders += order
            if (fails) return Promise.rejectedPromise(Throwable("store purchase failed"))
            order.channelToken = "receipt-" + order.orderId
            order.channelOrderId = "GPA." + order.orderId
            return Promise.resolvedPromise(order)
        }
        override fun startWebPurchase(url: String) = Promise.resolvedPromise(Unit)
        override fun finishChannelPurchase() {}
        override fun getAppStoreProductInfo(productIdList: List<String>) = Promise.resolvedPromise(emptyList<StoreProductInfo>())
        override fun acknowledgeChannelOrder(order: PayOrder) = Promise.resolvedPromise(Unit)
        override fun consumeChannelOrder(order: PayOrder) = Promise.resolvedPromise(Unit)
    }

    /** Records which prompt BaseGameKit asked for; a login view logs in with the device. */
    class TestEngine(
        private val deviceId: String,
        private val persistent: MutableKVStorage = MemoryStorage(),
        private val payments: PaymentHandlerInterface = TestPaymentHandler(false),
        private val serverUrl: String = "http://127.0.0.1:${server.boundPort}",
    ) : GameKitEngineInterface {
        /**
         * A copy-on-write list, so the test thread can read it while prompts are added from the
         * threads that settle the kit's promises; entries keep call order and assertions compare
         * whole lists.
         */
        val prompts = CopyOnWriteArrayList<String>()
        /**
         * Set by newKit; login(), promptAccountDeletion and promptActivateAccount call back into
         * it, so an engine must go through newKit before the kit prompts it.
         */
        lateinit var kit: BaseGameKit
        /**
         * Session, event log and order storage are new for each engine, so only the persistent
         * storage passed in survives from one simulated start to the next.
         */
        private val session = MemoryStorage()
        private val eventLog = MemoryStorage()
        private val orders = MemoryStorage()

        /**
         * Records the prompt name, then logs in on the DEVICE platform, so every login-type view
         * resolves to the account of this engine's deviceId.
         */
        private fun login(name: String): PromiseInterface<Player> {
            prompts += name
            return kit.loginForPlatform(Platform.DEVICE, DeviceVerifiedCredentials())
        }

        /**
         * Records the prompt and resolves at once, so the kit carries on as if the player had
         * dismissed it.
         */
        private fun note(name: String): PromiseInterface<Unit> {
            prompts += name
            return Promise.resolvedPromise(Unit)
        }

        override fun getEventLogStorage() = eventLog
        /**
         * Only these three keys answer; any other key gives null from the map lookup. The deviceId
         * is what tells the server's accounts apart, and the URL points at the shared server
         * unless a test overrides it.
         */
        override fun getPackageSettings() = object : ReadonlyKVStorage {
            override fun get(key: String): String? = mapOf(
                "game_code" to "test_game",
                "deviceId" to deviceId,
                "gamekit_server_url" to serverUrl,
            )[key]
        }
        override fun getPersistentStorage() = persistent
        override fun getSessionStorage() = session
        override fun getPaymentOrderStorage() = orders
        override fun adjustLogEvent(adjustToken: String, params: Map<String, Any>?) {}
        override fun adjustLogRevenue(eventToken: String, amount: Double, currency: String, orderId: String) {}
        override fun appsFlyerLogEvent(name: String, params: Map<String, Any>?) {}
        override fun firebaseLogEvent(name: String, params: Map<String, Any>?) {}
        override fun facebookLogEvent(name: String, params: Map<String, Any>?) {}
        override fun getPaymentHandler() = payments
        /**
         * Recorded as "initSuccess", which is why a test that calls init() sees it as the first
         * prompt.
         */
        override fun sdkInitSuccess() { prompts += "initSuccess" }
        override fun getToolFunctions(): ToolFunctionInterface = throw UnsupportedOperationException()
        /**
         * A real HTTP engine and timer, so the kit's requests reach the server over the loopback
         * socket.
         */
        override fun getHttpEngine(): RestfulHttpEngine = FuelHttpEngine()
        override fun getTimer(): TimerEngine = JvmTimerEngine()
        override fun promptAutoLogin(loginHistory: LoginHistory) = login("autoLogin")
        override fun promptDeviceBlock(expToken: String) = note("deviceBlock")
        override fun promptIDFA() = note("idfa")
        override fun promptIPBlock(expToken: String) = note("ipBlock")
        override fun promptPlayerBlock(expToken: String) = note("playerBlock")
        /**
         * Returns nothing to await; the init test expects it as the only prompt when the server
         * cannot be reached.
         */
        override fun promptNetworkError() { prompts += "networkError" }
        override fun showLoginHistory(loginHistories: Array<LoginHistory>) = login("loginHistory")
        override fun promptAntiAddiction(reason: Throwable) = note("antiAddiction")
        override fun promptVerifyRealName(reason: Throwable) = note("realName")
        override fun showConfirmAgreementView() = note("agreement")
        override fun showConnectNoticeView() = note("connectNotice")
        override fun showLoginView() = login("loginView")
        override fun showQuickLoginView() = login("quickLogin")
        override fun startGameCenterLogin() = login("gameCenter")
        override fun promptPlayerTokenExpired() = note("tokenExpired")
        override fun isEnterBack() = false
        /**
         * Revokes the pending deletion right away, which is why a login that meets a deletion
         * request still completes with the same player.
         */
        override fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit> {
            prompts += "accountDeletion"
            return kit.revokeAccountDeletion()
        }
        override fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> {
            prompts += "activateAccount"
            return kit.activateAccount(playerToken)
        }
    }

    /**
     * Registers both callbacks; each stores the outcome as a Result and releases the latch. It
     * waits at most 20 seconds, failing with "promise did not settle", and getOrThrow rethrows a
     * rejection reason on the test thread.
     */
    private fun <T> PromiseInterface<T>.await(): T {
        val latch = CountDownLatch(1)
        var value: Result<T>? = null
        then { v -> value = Result.success(v); latch.countDown() }
        otherwise { e -> value = Result.failure(e); latch.countDown() }
        assertTrue("promise did not settle", latch.await(20, TimeUnit.SECONDS))
        return value!!.getOrThrow()
    }

    /**
     * Returns the rejection reason; a promise that fulfils instead becomes an AssertionError.
     */
    private fun <T> PromiseInterface<T>.awaitFailure(): Throwable =
        runCatching { await() }.exceptionOrNull() ?: throw AssertionError("expected a rejection")

    /**
     * Builds the JSON body by hand: String values are quoted and others use toString, so ("op" to
     * "set_config", "key" to "configDelayMillis", "value" to 400) becomes
     * {"op":"set_config","key":"configDelayMillis","value":400}. Nothing is escaped, so values
     * must not contain quotes. The server's reply body is returned.
     */
    private fun admin(vararg pairs: Pair<String, Any>): String {
        val body = pairs.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is String) "\"$v\"" else v.toString() }
        return FuelHttpEngine().post("http://127.0.0.1:${server.boundPort}/admin", body).await().body
    }

    /**
     * Hands the kit back to the engine before returning it, because the engine's prompt handlers
     * call into the kit.
     */
    private fun newKit(engine: TestEngine): BaseGameKit =
        BaseGameKit(engine, LocalGameConfig(true, Language.ENGLISH), false).also { engine.kit = it }

    /**
     * A random id per call gives each simulated device its own account on the shared server.
     */
    private fun device() = "dev-" + UUID.randomUUID()

    @Test
    fun loginUsesStoredSessionUnlessEnforcedAndPlatformLoginStoresPlayerAndHistory() {
        val storage = MemoryStorage()
        val device = device()
        val first = TestEngine(device, storage)
        val kit = newKit(first)
        // Without a stored session, the first login must show the login view, which then logs in
        // with the device.
        kit.init().await()
        val player = kit.login().await()
        assertEquals(listOf("initSuccess", "loginView"), first.prompts)
        assertEquals(player.playerId, kit.currentPlayer?.playerId)

        // A new start on the same device renews the stored session without any view.
        val again = TestEngine(device, storage)
        val kit2 = newKit(again)
        // Same device and storage: the stored session is renewed without any prompt.
        assertEquals(player.playerId, kit2.login().await().playerId)
        assertEquals(emptyList<String>(), again.prompts)
        // Passing true forces the login view even though a session is stored.
        kit2.login(true).await()
        assertEquals(listOf("loginView"), again.prompts)

        // Platform login: the player, its token and a history entry are stored.
        val fb = kit2.loginForPlatform(Platform.FACEBOOK, AccessTokenVerifiedCredentials("fb-" + device, "Ann")).await()
        assertEquals(RevealedPlatform.FACEBOOK, kit2.currentPlayer?.platform)
        // Some persistent key must hold the new player token, so the platform login has replaced
        // what is stored.
        assertTrue(storage.allKeys().any { storage[it].contains(fb.playerToken) })
        val histories = kit2.historyAccounts.await()
        assertEquals(fb.playerId, histories.first().playerId)
        assertEquals(RevealedPlatform.FACEBOOK, histories.first().platform)
        // The history holds the device account and the Facebook account: two distinct players.
        assertEquals(2, histories.map { it.playerId }.distinct().size)

        // With the session expired, the stored history is offered instead of the login view.
        admin("op" to "expire_tokens")
        // A new engine on the old storage, after the server expired every token.
        val third = TestEngine(device, storage)
        newKit(third).login().await()
        // This is the device account's third login with nothing bound, so the server asks for a bind notice.
        assertEquals(listOf("tokenExpired", "loginHistory", "connectNotice"), third.prompts)
    }

    @Test
    fun serverAnswersReachThePrompts() {
        val blocked = device()
        // The device is blocked on the server before it ever logs in.
        admin("op" to "block_device", "device_id" to blocked)
        val engine = TestEngine(blocked)
        val kit = newKit(engine)
        kit.init().await()
        kit.login().awaitFailure()
        // With no stored session the login view comes first; the block answer then becomes
        // deviceBlock and the login rejects, leaving no current player.
        assertEquals(listOf("initSuccess", "loginView", "deviceBlock"), engine.prompts)
        assertNull(kit.currentPlayer)

        // A player whose deletion is pending is asked; revoking it lets the login through.
        val storage = MemoryStorage()
        val device = device()
        val e1 = TestEngine(device, storage)
        val player = newKit(e1).login().await()
        admin("op" to "request_deletion", "player_id" to player.playerId)
        // e2 reuses e1's storage, so the stored session is renewed without the login view and the
        // only prompt is about the deletion.
        val e2 = TestEngine(device, storage)
        assertEquals(player.playerId, newKit(e2).login().await().playerId)
        assertEquals(listOf("accountDeletion"), e2.prompts)

        // Flags on the account become prompts after the login itself succeeded.
        admin("op" to "require_real_name", "player_id" to player.playerId)
        // Both flags are set before the next start, and the test expects them to be prompted in
        // this order.
        admin("op" to "anti_addiction", "player_id" to player.playerId, "message" to "play time is over")
        val e3 = TestEngine(device, storage)
        newKit(e3).login().await()
        assertEquals(listOf("realName", "antiAddiction"), e3.prompts)

        // A blocked player is refused while the stored session is renewed: the login rejects and
        // playerBlock is the only prompt.
        admin("op" to "block_player", "player_id" to player.playerId)
        val e4 = TestEngine(device, storage)
        newKit(e4).login().awaitFailure()
        assertEquals(listOf("playerBlock"), e4.prompts)
    }

    @Test
    fun failedStorePurchaseIsReportedAndTheOrderStaysUndelivered() {
        val failing = TestPaymentHandler(fails = true)
        val engine = TestEngine(device(), payments = failing)
        val kit = newKit(engine)
        kit.login().await()
        kit.setGameRole("r1", "Hero", "s1", "Server 1", GameRole.ServerType.ALL, 3, 0, 0)
        kit.purchase(PaymentPackage("gem_60"), PurchaseEvent.DELIVERED).awaitFailure()
        // single() also checks that exactly one store attempt was made.
        val orderId = failing.orders.single().orderId
        // The server's copy of the order still has status "created", so the failed store purchase
        // did not move it on.
        val order = Json.parseToJsonElement(admin("op" to "order", "order_id" to orderId)).jsonObject["data"]!!.jsonObject
        assertEquals("created", order["status"]!!.jsonPrimitive.content)

        val paying = TestPaymentHandler(fails = false)
        val engine2 = TestEngine(device(), payments = paying)
        val kit2 = newKit(engine2)
        kit2.login().await()
        val result = kit2.purchase(PaymentPackage("gem_60"), PurchaseEvent.DELIVERED).await()
        assertEquals(paying.orders.single().orderId, result.orderId)
        assertEquals(DeliveryStatus.DELIVERED, result.deliveryStatus)

        // An order the server refuses is shown to the player and places nothing.
        admin("op" to "block_payment", "player_id" to kit2.currentPlayer!!.playerId)
        // The server refuses the order before the store is reached: the reason goes to
        // promoteUserInteraction and no second store order is added.
        val refused = kit2.purchase(PaymentPackage("gem_60"), PurchaseEvent.DELIVERED).awaitFailure()
        assertTrue(refused is PaymentBlockReason)
        assertEquals(listOf(refused), paying.interactions)
        assertEquals(1, paying.orders.size)
    }

    @Test
    fun storedTrackingEventsReachTheServerAndLeaveStorage() {
        val engine = TestEngine(device())
        val kit = newKit(engine)
        kit.login().await()
        val log = engine.getEventLogStorage()
        // The login must already have stored tracking events under this prefix.
        val stored = log.allKeys().filter { it.startsWith("mdata_event_log_") }
        assertTrue(stored.isNotEmpty())
        kit.trackingKit.sdkTrackingHelper.doEventConsumer()
        // The upload runs asynchronously, so the keys are polled every 50 ms for up to 10 seconds
        // before the final check.
        val deadline = System.currentTimeMillis() + 10_000
        while (log.allKeys().any { it in stored } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(log.allKeys().none { it in stored })
        val posted = admin("op" to "events")
        // The server must have received the login event tagged with this engine's device id.
        assertTrue(posted.contains("sdk_login") && posted.contains(engine.getPackageSettings()["deviceId"]!!))
    }

    @Test
    fun initSettlesOnlyAfterTheRemoteConfigArrives() {
        // The server delays its config answer by 400 ms; finally resets it, since later tests
        // share the server.
        admin("op" to "set_config", "key" to "configDelayMillis", "value" to 400)
        try {
            val kit = newKit(TestEngine(device()))
            val init = kit.init()
            // Straight after the call the config is still on its way, so init must not have
            // settled yet.
            assertEquals(PromiseState.PENDING, init.state)
            assertNull(kit.remoteGameConfig)
            init.await()
            assertNotNull(kit.remoteGameConfig)
            assertTrue(kit.remoteGameConfig!!.emailAllowed)
        } finally {
            admin("op" to "set_config", "key" to "configDelayMillis", "value" to 0)
        }

        // Without an answer init still settles, after a retry, with no config and a network prompt.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val offline = TestEngine(device(), serverUrl = "http://127.0.0.1:$closed")
        val kit = newKit(offline)
        kit.init().await()
        assertNull(kit.remoteGameConfig)
        // Init still fulfils, and neither initSuccess nor any other prompt is recorded.
        assertEquals(listOf("networkError"), offline.prompts)
    }
}
