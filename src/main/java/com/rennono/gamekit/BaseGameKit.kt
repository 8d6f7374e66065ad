/*
 * Holds the SDK's session state and runs every server flow: the startup config fetch, login with
 * its prompts and one-time retries, the account calls, and the store purchase pipeline. Each
 * public flow returns a Promise that it settles itself, often by handing an inner promise over
 * with takeDelegation. Server error codes become engine prompts or typed reason exceptions.
 * Player, language and config changes are mirrored into Globals, and the player is kept in the
 * engine's persistent storage under SESSION_KEY so a later instance can renew the session. A login
 * before init() finishes sees a null remoteGameConfig, so askLogin uses the history prompts or
 * showLoginView.
 */
package com.rennono.gamekit

import com.rennono.gamekit.entities.AgreementType
import com.rennono.gamekit.entities.AntiAddiction
import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.entities.LocalGameConfig
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.PurchasedStatistics
import com.rennono.gamekit.entities.RemoteGameConfig
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.entities.SurveyList
import com.rennono.gamekit.entities.ThirdPartyTokens
import com.rennono.gamekit.globals.ClientInfo
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.http.SdkApi
import com.rennono.gamekit.http.ServerAnswerException
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.logging.mwarning
import com.rennono.gamekit.manager.ServiceManager
import com.rennono.gamekit.manager.decodeList
import com.rennono.gamekit.manager.request
import com.rennono.gamekit.payment.entities.DeliveryStatus
import com.rennono.gamekit.payment.entities.PackageSet
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PaymentProcessToastType
import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.payment.exceptions.ForbiddenPlaceOrderReason
import com.rennono.gamekit.payment.exceptions.MinimumAgeLimitReason
import com.rennono.gamekit.payment.exceptions.NoRealNameAuthenticationReason
import com.rennono.gamekit.payment.exceptions.PaymentBlockReason
import com.rennono.gamekit.payment.exceptions.ReachedMaxLimitReason
import com.rennono.gamekit.payment.exceptions.RepaymentReason
import com.rennono.gamekit.payment.exceptions.SingleTimeMaxLimitReason
import com.rennono.gamekit.payment.exceptions.UnknownReason
import com.rennono.gamekit.payment.exceptions.VerifyOrderFailReason
import com.rennono.gamekit.payment.exceptions.WillReachMaxLimitReason
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.payment.entities.PurchaseEvent
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.rennono.gamekit.reasons.CredentialMismatchReason
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.ReRealNameVerificationReason
import com.rennono.gamekit.reasons.UserNotExistReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.reasons.WillReachMaxTimeAntiAddictionReason
import com.rennono.gamekit.tracking.AccountUpdateListener
import com.rennono.gamekit.tracking.TrackingEventName
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.io.IOException

/**
 * The SDK core: init, login, the player's session and roles, payments and the server's account
 * pages. It talks to the SDK server (SdkApi) and asks the engine for every prompt a server answer
 * calls for.
 */
class BaseGameKit(
    val engine: GameKitEngineInterface,
    private val localConfig: LocalGameConfig,
    val isCloudGame: Boolean,
) {
    /**
     * The two PHONE_ values make setPassword send by_phone true; sendVerificationCode sends the
     * value's name as the code type.
     */
    enum class VerificationCodeType { PHONE_LOGIN, EMAIL_LOGIN, PHONE_CONNECT, EMAIL_CONNECT }

    /**
     * Assigned in the init block before the stored session is read; currentGameRole's setter and
     * trackRevenue both go through it.
     */
    val trackingKit: TrackingKit
    val backgroundEvents = BackgroundEvents()
    val clientInfo: ClientInfo get() = Globals.clientInfo

    /**
     * Set only by a successful /config answer in init(); stays null when both attempts fail.
     */
    var remoteGameConfig: RemoteGameConfig? = null
        private set

    /** The signed-in player, or the one of the stored session until it is used or replaced. */
    var currentPlayer: Player? = null
        /**
         * Every assignment, including the null from forgetSession, is copied into
         * Globals.currentPlayer.
         */
        private set(value) {
            field = value
            Globals.currentPlayer = value
        }

    /**
     * Every assignment, including the null onLoggedIn writes when the player changes, is passed to
     * the tracking role listener.
     */
    var currentGameRole: GameRole? = null
        set(value) {
            field = value
            trackingKit.roleUpdateEventListener.updateRole(value)
        }

    /**
     * A property initializer does not run the custom setter, which is why the init block copies
     * the starting language into Globals itself.
     */
    var currentLanguage: Language = localConfig.language
        set(value) {
            field = value
            Globals.currentLanguage = value
        }

    /**
     * Threshold for the PURCHASE_SEV report in trackRevenue; 0 or less turns that report off.
     */
    var purchasedReachedLevelMoney: Double = 0.0

    /**
     * Replaced only when the /survey/list call made after a login succeeds.
     */
    var surveyList: SurveyList = SurveyList()
        private set

    val tipsNumber: Int get() = ServiceManager.noticeService.tipsNumber

    /**
     * A getter, so each read calls the payment service again and returns a new promise.
     */
    val historyOrders: PromiseInterface<Array<PayOrder>> get() = ServiceManager.paymentService.historyOrders()

    /**
     * A getter, so each read calls the login service's fetch again.
     */
    val historyAccounts: PromiseInterface<List<LoginHistory>> get() = ServiceManager.loginService.fetchLoginHistory()

    /** Player token of an answer that stopped a login (deletion pending), for revokeAccountDeletion. */
    private var pendingPlayerToken = ""

    /**
     * Globals and TrackingKit are set up before the stored session is read. A missing, empty or
     * undecodable stored player leaves currentPlayer null, so the next login() goes to askLogin.
     */
    init {
        Globals.gameEngine = engine
        Globals.isSandBox = localConfig.isSandbox
        Globals.currentLanguage = currentLanguage
        trackingKit = TrackingKit(engine)
        Globals.trackingKit = trackingKit
        // This assignment goes through the private setter, so a restored player also reaches
        // Globals.currentPlayer.
        currentPlayer = engine.getPersistentStorage()[SESSION_KEY].takeIf { it.isNotEmpty() }?.let {
            try { JSON.stableJSON.decodeFromString(Player.serializer(), it) } catch (e: Exception) { null }
        }
    }

    /**
     * Fetches the remote game config, one retry after a failure, and settles only then; without a
     * config the promise still resolves and remoteGameConfig stays null.
     */
    fun init(): PromiseInterface<Unit> {
        // done resolves in both the success branch and the final failure branch, so init() never
        // rejects.
        val done = Promise<Unit>()
        val helper = trackingKit.sdkTrackingHelper
        helper.logEvent(TrackingEventName.SDK_INITIALIZE_STARTED)
        helper.logEvent(TrackingEventName.SDK_FETCH_CONFIG_STARTED)
        // fetch(1) makes at most two /config calls. Example: the first fails, which logs
        // SDK_CONFIG_RETRY and calls fetch(0); the second fails too, which logs SDK_CONFIG_FAILED,
        // shows a network prompt only for an IOException, then resolves.
        fun fetch(retries: Int) {
            SdkApi.call("/config").then { data ->
                val config = JSON.stableJSON.decodeFromJsonElement(RemoteGameConfig.serializer(), data)
                remoteGameConfig = config
                Globals.remoteGameConfig = config
                // ThirdPartyTokens is built from the raw answer, not from the decoded config.
                Globals.thirdPartyTokens = ThirdPartyTokens(data)
                helper.logEvent(TrackingEventName.SDK_FETCH_CONFIG_RETRIEVED)
                // Tracking is started only once a config is in hand; after two failures it is not
                // started here.
                trackingKit.start()
                engine.sdkInitSuccess()
                helper.logEvent(TrackingEventName.SDK_INIT_DONE)
                done.resolve(Unit)
            }.otherwise { e ->
                mwarning("[BaseGameKit] config fetch failed: ${e.message}")
                if (retries > 0) {
                    helper.logEvent(TrackingEventName.SDK_CONFIG_RETRY)
                    fetch(retries - 1)
                } else {
                    helper.logEvent(TrackingEventName.SDK_CONFIG_FAILED, mapOf("reason" to e.message.orEmpty()))
                    if (e is IOException) engine.promptNetworkError()
                    done.resolve(Unit)
                }
            }
        }
        fetch(1)
        return done
    }

    fun onFirstActivityCreated() {
        engine.promptIDFA()
    }

    /**
     * Logs in. Unless the login is enforced, a stored unexpired session is renewed with the server
     * without any view, and with only an expired one the engine offers the login history. An
     * enforced login, or a first one, asks the engine for the login view.
     */
    fun login(isLoginEnforced: Boolean = false): PromiseInterface<Player> {
        val stored = currentPlayer
        val helper = trackingKit.sdkTrackingHelper
        // Example: a stored, unexpired session with isLoginEnforced false goes to silentLogin; the
        // same session with isLoginEnforced true goes to askLogin(true), which skips the history
        // prompts.
        val login = if (isLoginEnforced || stored == null || stored.isExpired()) {
            helper.logEvent(TrackingEventName.SDK_SKIP_SILENT_LOGIN)
            askLogin(isLoginEnforced)
        } else {
            silentLogin(stored, retried = false)
        }
        // The first login after start closes the startup milestones.
        if (!startupLogged) {
            startupLogged = true
            login.then { _ -> helper.logEvent(TrackingEventName.SDK_INITIALIZE_DONE) }
                .otherwise { helper.logEvent(TrackingEventName.SDK_INITIALIZE_FAILED) }
        }
        return login
    }

    private var startupLogged = false

    /**
     * retried false allows one rerun of the same silent login after a clearing prompt in
     * onLoginFailed; the rerun passes true and so gets no further retry.
     */
    private fun silentLogin(stored: Player, retried: Boolean): PromiseInterface<Player> {
        val helper = trackingKit.sdkTrackingHelper
        val result = Promise<Player>()
        SdkApi.call("/session").then { data ->
            helper.logEvent(TrackingEventName.SDK_SILENT_LOGGED_IN)
            // The /session call carries no platform data, so the stored player's revealed platform
            // and uuid are reused for the new player and its history entry.
            onLoggedIn(data, Platform.getEnumFromRevealedPlatform(stored.platform), stored.platform, stored.uuid.orEmpty()).takeDelegation(result)
        }.otherwise { e ->
            helper.logEvent(TrackingEventName.SDK_SILENT_LOGIN_FAILED, mapOf("reason" to e.message.orEmpty()))
            // An expired token drops the stored session first, then chains askLogin(false) after
            // the expiry prompt with eventually, so histories or a login view follow.
            if (e is ServerAnswerException && e.code == SdkApi.TOKEN_EXPIRED) {
                forgetSession()
                engine.promptPlayerTokenExpired().eventually { askLogin(false).takeDelegation(result) }
            } else {
                onLoginFailed(e, if (retried) null else { { silentLogin(stored, true) } }).takeDelegation(result)
            }
        }
        return result
    }

    private fun askLogin(isLoginEnforced: Boolean): PromiseInterface<Player> {
        val histories = ServiceManager.loginService.histories()
        return when {
            // Histories are skipped for an enforced login. One entry uses promptAutoLogin and
            // several use showLoginHistory; otherwise the config's recommended platform picks the
            // view, with showLoginView when no config is loaded.
            !isLoginEnforced && histories.size == 1 -> engine.promptAutoLogin(histories[0])
            !isLoginEnforced && histories.size > 1 -> engine.showLoginHistory(histories.toTypedArray())
            remoteGameConfig?.recommendLoginPlatform == RevealedPlatform.DEVICE -> engine.showQuickLoginView()
            remoteGameConfig?.recommendLoginPlatform == RevealedPlatform.GAME_CENTER -> engine.startGameCenterLogin()
            else -> engine.showLoginView()
        }
    }

    /**
     * Signs in with the server; on success the player, its token and the login history are
     * stored and the tracking and account listeners are told. uuid names the history entry the
     * login started from ("" for none).
     */
    fun loginForPlatform(platform: Platform, credentials: PlatformCredentials, uuid: String = ""): PromiseInterface<Player> =
        loginForPlatform(platform, credentials, uuid, retried = false)

    /**
     * Same one-retry rule as silentLogin: the retry closure reruns with retried true, and that run
     * passes a null retry.
     */
    private fun loginForPlatform(platform: Platform, credentials: PlatformCredentials, uuid: String, retried: Boolean): PromiseInterface<Player> {
        val result = Promise<Player>()
        SdkApi.call("/login", mapOf("platform" to platform.name, "credentials" to credentialsMap(credentials), "uuid" to uuid)).then { data ->
            onLoggedIn(data, platform, revealedPlatform(platform, credentials), uuid).takeDelegation(result)
        }.otherwise { e ->
            val retry: (() -> PromiseInterface<Player>)? = if (retried) null else { { loginForPlatform(platform, credentials, uuid, true) } }
            onLoginFailed(e, retry).takeDelegation(result)
        }
        return result
    }

    private fun onLoggedIn(data: JsonElement, platform: Platform, revealed: RevealedPlatform, uuid: String): PromiseInterface<Player> {
        val obj = data.jsonObject
        // Any "platform" key in the answer is overwritten with the revealed platform, so the
        // decoded player records how it signed in.
        val player = JSON.stableJSON.decodeFromJsonElement(Player.serializer(), JsonObject(obj + ("platform" to JsonPrimitive(revealed.name))))
        // Also true on the first login, when currentPlayer is null, so the game role is cleared
        // then as well.
        val changed = currentPlayer?.playerId != player.playerId
        currentPlayer = player
        // The session is stored before any of the prompts below run.
        engine.getPersistentStorage()[SESSION_KEY] = player.serialized
        // History label: the answer's email, else its phone, else "".
        val nickname = str(obj, "email").ifEmpty { str(obj, "phone") }
        // The player's own uuid takes precedence; the caller's uuid is used only when the player
        // has none.
        ServiceManager.loginService.add(LoginHistory(player.playerId, revealed, nickname, player.uuid ?: uuid))
        if (changed) currentGameRole = null
        AccountUpdateListener.onLoginSuccess(player, platform)
        // These three calls are not awaited; the login's result does not depend on them, and
        // sendPushToken does nothing until a push token is set.
        fetchSurveyList()
        fetchNews()
        sendPushToken()

        // Prompts the answer asks for run one after another; the login settles after the last.
        var chain: PromiseInterface<*> = Promise.resolvedPromise(Unit)
        // Each next() hangs its prompt on the current tail with eventually and makes a fresh
        // promise the new tail, so prompts open one at a time in the order they are added.
        fun next(prompt: () -> PromiseInterface<*>) {
            val prev = chain
            val p = Promise<Unit>()
            prev.eventually { prompt().eventually { p.resolve(Unit) } }
            chain = p
        }
        // Example: an answer with connect_notice true and anti_addiction_message "x" shows the
        // connect notice view, then promptAntiAddiction(Throwable("x")), then the login resolves.
        if ((obj["connect_notice"] as? JsonPrimitive)?.booleanOrNull == true) next { engine.showConnectNoticeView() }
        if ((obj["real_name_required"] as? JsonPrimitive)?.booleanOrNull == true) {
            // An empty real_name_message gives the Throwable a null message.
            next { engine.promptVerifyRealName(Throwable(str(obj, "real_name_message").ifEmpty { null })) }
        }
        str(obj, "anti_addiction_warning").takeIf { it.isNotEmpty() }?.let { msg ->
            next { engine.promptAntiAddiction(WillReachMaxTimeAntiAddictionReason(msg)) }
        }
        str(obj, "anti_addiction_message").takeIf { it.isNotEmpty() }?.let { msg -> next { engine.promptAntiAddiction(Throwable(msg)) } }
        val result = Promise<Player>()
        // Nothing in this method rejects result; it resolves with the player once the last chained
        // prompt is done.
        chain.eventually { result.resolve(player) }
        return result
    }

    /**
     * Turns a failed login into the engine prompt the answer calls for. After a prompt that lets
     * the player clear the cause (agreement, deletion, activation) the login runs once more.
     */
    private fun onLoginFailed(e: Throwable, retry: (() -> PromiseInterface<Player>)?): PromiseInterface<Player> {
        val result = Promise<Player>()
        // When the prompt resolves, the retry runs only if again is true and a retry exists;
        // otherwise, and whenever the prompt rejects, the original error e is the rejection.
        fun afterPrompt(prompt: PromiseInterface<*>, again: Boolean) {
            prompt.then { _ -> if (again && retry != null) retry().takeDelegation(result) else result.reject(e) }
            prompt.otherwise { result.reject(e) }
        }
        // Anything other than a server answer rejects unchanged; only an IOException also shows
        // the network prompt.
        if (e !is ServerAnswerException) {
            if (e is IOException) engine.promptNetworkError()
            return Promise.rejectedPromise(e)
        }
        // Missing or non-object data becomes an empty object, so str() returns "" for exp_token
        // and player_token.
        val data = e.data as? JsonObject ?: JsonObject(emptyMap())
        // Codes not listed below reject with reason(e) and show no prompt.
        when (e.code) {
            // The three block answers never retry: the prompt shows the exp_token and the login
            // then rejects with e.
            SdkApi.DEVICE_BLOCKED -> afterPrompt(engine.promptDeviceBlock(str(data, "exp_token")), false)
            SdkApi.IP_BLOCKED -> afterPrompt(engine.promptIPBlock(str(data, "exp_token")), false)
            SdkApi.PLAYER_BLOCKED -> afterPrompt(engine.promptPlayerBlock(str(data, "exp_token")), false)
            SdkApi.AGREEMENT_REQUIRED -> {
                val accepted = Promise<Unit>()
                // The retry runs only if the player confirms and the acceptance report also
                // succeeds; a failure of either rejects with the original error.
                engine.showConfirmAgreementView().then { _ -> reportPrivacyAcceptance().takeDelegation(accepted) }
                    .otherwise { accepted.reject(it) }
                afterPrompt(accepted, true)
            }
            SdkApi.DELETION_PENDING -> {
                // Kept for revokeAccountDeletion, which sends whatever token the latest
                // deletion-pending answer left here.
                pendingPlayerToken = str(data, "player_token")
                // A missing deregister key falls back to a default Deregister().
                val deregister = data["deregister"]?.let { JSON.stableJSON.decodeFromJsonElement(Deregister.serializer(), it) } ?: Deregister()
                afterPrompt(engine.promptAccountDeletion(deregister), true)
            }
            // Example: the first login answers NOT_ACTIVATED, the activation prompt resolves, and
            // the retry runs with retried true; if that answer is NOT_ACTIVATED again, the prompt
            // shows once more and the login then rejects because retry is null.
            SdkApi.NOT_ACTIVATED -> afterPrompt(engine.promptActivateAccount(str(data, "player_token")), true)
            SdkApi.TOKEN_EXPIRED -> afterPrompt(engine.promptPlayerTokenExpired(), false)
            else -> result.reject(reason(e))
        }
        return result
    }

    /** The reason a screen can tell apart, for answers about the credentials themselves. */
    private fun reason(e: ServerAnswerException): Throwable = when (e.code) {
        // Codes not listed here return e itself, so callers still receive the
        // ServerAnswerException.
        SdkApi.USER_NOT_EXIST -> UserNotExistReason(e.message.orEmpty())
        SdkApi.CREDENTIAL_MISMATCH -> CredentialMismatchReason(e.message.orEmpty())
        SdkApi.CODE_INVALID -> VerificationCodeInvalidReason(e.message.orEmpty())
        SdkApi.USER_EXISTS -> PlayerAlreadyExistReason(e.message.orEmpty())
        SdkApi.ID_ALREADY_VERIFIED -> ReRealNameVerificationReason(e.message.orEmpty())
        else -> e
    }

    /** A call for the signed-in player; an expired token asks the engine to say so. */
    private fun <T> playerCall(path: String, body: Map<String, Any?> = emptyMap(), read: (JsonElement) -> T): PromiseInterface<T> {
        // The expiry prompt is shown but not awaited; the call rejects at once with reason(e),
        // which for TOKEN_EXPIRED is e itself.
        val result = Promise<T>()
        request(path, body, read).then { v -> result.resolve(v) }.otherwise { e ->
            if (e is ServerAnswerException && e.code == SdkApi.TOKEN_EXPIRED) engine.promptPlayerTokenExpired()
            result.reject(if (e is ServerAnswerException) reason(e) else e)
        }
        return result
    }

    /**
     * Called only on an expired silent login; with currentPlayer null, the next login() goes to
     * askLogin.
     */
    private fun forgetSession() {
        currentPlayer = null
        engine.getPersistentStorage().remove(SESSION_KEY)
    }

    /**
     * A Platform with a RevealedPlatform of the same name maps directly; otherwise credentials
     * with an email give EMAIL and all others give PHONE.
     */
    private fun revealedPlatform(platform: Platform, credentials: PlatformCredentials): RevealedPlatform =
        RevealedPlatform.values().firstOrNull { it.name == platform.name }
            ?: if (credentials.email.isNotEmpty()) RevealedPlatform.EMAIL else RevealedPlatform.PHONE

    /**
     * Every credential field is sent whether it is empty or not; "type" carries the runtime
     * class's simple name.
     */
    private fun credentialsMap(c: PlatformCredentials) = mapOf(
        "type" to c::class.simpleName,
        "email" to c.email, "phone" to c.phone, "password" to c.password, "verificationCode" to c.verificationCode,
        "token" to c.token, "secret" to c.secret, "idToken" to c.idToken, "nickname" to c.platformNickname,
        "signature" to c.signature, "timestamp" to c.timestamp, "salt" to c.salt, "publicKeyUrl" to c.publicKeyUrl,
        "recaptcha_token" to c.reCaptchaToken,
    )

    /** Binds another account kind to the signed-in player. */
    fun connect(platform: Platform, platformCredentials: PlatformCredentials): PromiseInterface<Player> =
        playerCall("/account/connect", mapOf("platform" to platform.name, "credentials" to credentialsMap(platformCredentials))) { data ->
            val old = currentPlayer
            // The player keeps the platform it signed in with (DEVICE if there was none), not the
            // one just connected; the game role and login history are left as they are.
            val player = JSON.stableJSON.decodeFromJsonElement(Player.serializer(),
                JsonObject(data.jsonObject + ("platform" to JsonPrimitive((old?.platform ?: RevealedPlatform.DEVICE).name))))
            currentPlayer = player
            engine.getPersistentStorage()[SESSION_KEY] = player.serialized
            AccountUpdateListener.onConnectSuccess(player, platform)
            player
        }

    fun setGameRole(
        roleID: String, roleName: String, serverID: String, serverName: String,
        serverType: GameRole.ServerType, level: Int, vipLevel: Int, coins: Int,
    ) {
        // Assigned through currentGameRole's setter, so tracking receives the new role.
        currentGameRole = GameRole(roleID, roleName, serverID, serverName, serverType, level, vipLevel, coins)
    }

    /**
     * The answer is cast to a JSON array, and each element is passed to GameRole's JSON
     * constructor.
     */
    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> = playerCall("/roles/list") { data ->
        (data as kotlinx.serialization.json.JsonArray).map { GameRole(it) }
    }

    fun fetchConnectedPlatforms(): PromiseInterface<List<PlatformConnectionInfo>> = ServiceManager.accountService.fetchConnectedPlatforms()

    fun getPaymentPackages(): PromiseInterface<PackageSet> = ServiceManager.paymentService.getPackages()

    /**
     * The player's choice among the server's channels (the handler's channel list), the order from
     * the server through that channel, the purchase through the engine's payment handler, then the server's
     * verification and delivery. A failed store purchase rejects and the order stays undelivered.
     * With PurchaseEvent.PURCHASED the result comes after verification, with DELIVERED after the
     * delivery check. A refused order or an undelivered one is shown to the player through the
     * handler's promoteUserInteraction before the promise rejects.
     */
    fun purchase(pkg: PaymentPackage, event: PurchaseEvent): PromiseInterface<PurchaseResult> {
        val result = Promise<PurchaseResult>()
        val handler = engine.getPaymentHandler()
        val payments = ServiceManager.paymentService
        // With prompt true, the error is first shown through promoteUserInteraction, and the
        // rejection follows once that interaction settles.
        fun fail(e: Throwable, order: PayOrder, prompt: Boolean) {
            if (prompt) handler.promoteUserInteraction(e, order).eventually { result.reject(e) } else result.reject(e)
        }
        // A placeholder order with an empty id, used for PLACE_ORDER_START and for refusals that
        // happen before the server has created an order.
        val draft = PayOrder("", pkg.productId, paymentPackage = pkg)
        // Prompts only when paymentReason produced a new object. Example: a 3101 answer becomes
        // PaymentBlockReason and is shown. An IOException, or a TOKEN_EXPIRED answer returned as
        // itself, rejects without the handler prompt.
        fun refuse(e: Throwable) = paymentReason(e).let { fail(it, draft, it !== e) }
        handler.onProcessEvent(PaymentEvent.PLACE_ORDER_START, draft)
        // Defined here but run only after the channel choice below; the order is placed with the
        // current game role, which may be null.
        fun placeOrder(chosen: PaymentPackage) = payments.placeOrder(chosen, currentGameRole).then { order ->
            handler.onProcessEvent(PaymentEvent.PLACE_ORDER_DONE, order)
            handler.onProcessEvent(PaymentEvent.PURCHASE_START, order)
            handler.startStorePurchase(order).then { paid ->
                handler.onProcessEvent(PaymentEvent.PURCHASE_DONE, paid)
                // The order id stays in payment order storage from the store payment until
                // verification succeeds; a failed verification leaves it there.
                engine.getPaymentOrderStorage()[paid.orderId] = paid.orderId
                handler.onProcessEvent(PaymentEvent.ORDER_VERIFICATION_START, paid)
                payments.verifyOrder(paid).then { statistics ->
                    handler.onProcessEvent(PaymentEvent.ORDER_VERIFICATION_DONE, paid)
                    engine.getPaymentOrderStorage().remove(paid.orderId)
                    // RSS packages are acknowledged and all other types consumed, before the
                    // channel purchase is finished.
                    if (paid.paymentPackage.type == PackageType.RSS) handler.acknowledgeChannelOrder(paid) else handler.consumeChannelOrder(paid)
                    handler.finishChannelPurchase()
                    trackRevenue(paid, statistics)
                    val purchased = PurchaseResult(paid.orderId).apply {
                        purchaseStatus = PurchaseStatus.PURCHASED
                        channelOrderId = paid.channelOrderId.orEmpty()
                        productId = paid.productId
                    }
                    // For PURCHASED the flow stops here, leaving deliveryStatus untouched.
                    if (event == PurchaseEvent.PURCHASED) return@then result.resolve(purchased)
                    handler.onProcessEvent(PaymentEvent.CHECK_DELIVERY_STATUS_START, paid)
                    payments.checkDelivery(paid).then { status ->
                        handler.onProcessEvent(PaymentEvent.CHECK_DELIVERY_STATUS_DONE, paid)
                        // Any status other than "delivered" is shown as
                        // CheckDeliveryResultFailReason before the rejection; a failed check call
                        // rejects without a prompt.
                        if (status == "delivered") {
                            purchased.deliveryStatus = DeliveryStatus.DELIVERED
                            result.resolve(purchased)
                        } else {
                            fail(CheckDeliveryResultFailReason(status), paid, true)
                        }
                    }.otherwise { result.reject(it) }
                }.otherwise { e ->
                    handler.promptToast(PaymentProcessToastType.VERIFY_FAILED, paid)
                    fail(paymentReason(e), paid, false)
                }
            }.otherwise { e ->
                handler.finishChannelPurchase()
                result.reject(e)
            }
        }.otherwise { refuse(it) }
        // Packages are fetched again only for the channel list. The chosen package copies pkg's
        // product, type, price and currency, adds the chosen channel and keeps pkg's
        // extensionParam. A rejected channel choice rejects the purchase without a prompt.
        payments.getPackages().then { set ->
            handler.showChannelListView(set.channelList).then { channel ->
                val chosen = PaymentPackage(pkg.productId, pkg.type, pkg.payPrice, pkg.payCurrency, channel)
                placeOrder(chosen.also { it.extensionParam = pkg.extensionParam }); Unit
            }.otherwise { result.reject(it) }; Unit
        }.otherwise { refuse(it) }
        return result
    }

    /** What a refused payment call means for the player. */
    private fun paymentReason(e: Throwable): Throwable {
        // Non-server errors come back as the same object; refuse relies on that identity to skip
        // the prompt.
        if (e !is ServerAnswerException) return e
        val message = e.message.orEmpty()
        return when (e.code) {
            3101 -> PaymentBlockReason(message)
            3102 -> ForbiddenPlaceOrderReason(message)
            3103 -> RepaymentReason(message)
            3002 -> VerifyOrderFailReason(message)
            4002 -> MinimumAgeLimitReason(message)
            4003 -> SingleTimeMaxLimitReason(message)
            // Also passes the answer's available_amount as a string, "" when it is absent.
            4004 -> WillReachMaxLimitReason(str(e.data as? JsonObject ?: JsonObject(emptyMap()), "available_amount"), message)
            4005 -> ReachedMaxLimitReason(message)
            4006 -> NoRealNameAuthenticationReason(message)
            // Returns the exception itself after asking the engine to prompt, so refuse does not
            // prompt a second time.
            SdkApi.TOKEN_EXPIRED -> e.also { engine.promptPlayerTokenExpired() }
            else -> UnknownReason(message)
        }
    }

    /**
     * Revenue to Adjust, AppsFlyer and the data server; once the player's total crosses
     * purchasedReachedLevelMoney (when the game set one), that is reported too.
     */
    private fun trackRevenue(order: PayOrder, statistics: PurchasedStatistics) {
        // The package's price and currency take precedence; the order's amount and currency are
        // used only when the package fields are empty.
        val price = order.paymentPackage.payPrice.ifEmpty { order.amount }
        val currency = order.paymentPackage.payCurrency.ifEmpty { order.currency }
        ServiceManager.adjustService.saveRevenueEvent(TrackingEventName.REVENUE, price, currency, order.orderId)
        trackingKit.logEvent(TrackingEventName.AF_EVENT_PURCHASE, mapOf(
            "af_revenue" to price, "af_currency" to currency, "af_order_id" to order.orderId, "af_content_id" to order.productId,
        ), TrackingKit.APPSFLYER)
        trackingKit.logEvent(TrackingEventName.REVENUE, mapOf(
            "price" to price, "currency" to currency, "order_id" to order.orderId, "product_id" to order.productId,
        ), TrackingKit.MDATA or TrackingKit.FIREBASE)
        val level = purchasedReachedLevelMoney
        val total = statistics.beforePurchasedTotal + statistics.currentOrderPrice
        // Reported only on the purchase that crosses the level. Example: level 100, 80 before and
        // 30 now gives a total of 110, which is logged; the next purchase starts at 110, which is
        // not below 100, so it is not.
        if (level > 0 && statistics.beforePurchasedTotal < level && total >= level) {
            trackingKit.logEvent(TrackingEventName.PURCHASE_SEV, mapOf("purchased_total" to total, "level" to level),
                TrackingKit.APPSFLYER or TrackingKit.FIREBASE)
        }
    }

    /** The agreement page's address; empty when no server is configured. */
    fun getAgreement(type: AgreementType): String = when {
        // An empty server URL returns "" before the type is checked; PRIVACY_AGREEMENT gives the
        // privacy URL and every other type gives the terms URL.
        Globals.serverUrl.isEmpty() -> ""
        type == AgreementType.PRIVACY_AGREEMENT -> WebURLKit.privacyPolicyUrl
        else -> WebURLKit.termsServiceUrl
    }

    /** Real-name verification of the signed-in player; resolves with the player's new anti-addiction state. */
    fun authenticationRealName(name: String, idNumber: String): PromiseInterface<AntiAddiction> =
        playerCall("/account/realname", mapOf("name" to name, "id_number" to idNumber)) {
            JSON.stableJSON.decodeFromJsonElement(AntiAddiction.serializer(), it)
        }

    /** Withdraws the pending deletion of the account whose login it stopped. */
    fun revokeAccountDeletion(): PromiseInterface<Unit> =
        request("/account/revoke_deletion", mapOf("player_token" to pendingPlayerToken)) { }

    /**
     * Uses plain request rather than playerCall, so no expiry prompt and no reason mapping happen
     * here.
     */
    fun activateAccount(playerToken: String): PromiseInterface<Unit> =
        request("/account/activate", mapOf("player_token" to playerToken)) { }

    /** Records that this device's player accepted the agreements. */
    fun reportPrivacyAcceptance(): PromiseInterface<Unit> = request("/agreement/accept") { }

    /**
     * Also plain request, so no signed-in player is needed; the type's name is sent as is.
     */
    fun sendVerificationCode(target: String, type: VerificationCodeType): PromiseInterface<Unit> =
        request("/code/send", mapOf("target" to target, "type" to type.name)) { }

    /**
     * Goes through playerCall, so credential-related answers reject as the typed reasons from
     * reason().
     */
    fun changePassword(oldPassword: String, newPassword: String): PromiseInterface<Unit> =
        playerCall("/account/password", mapOf("old_password" to oldPassword, "new_password" to newPassword)) { }

    /** Sets the signed-in player's password with a code sent to its phone or email. */
    fun setPassword(code: String, type: VerificationCodeType, password: String): PromiseInterface<Unit> {
        // EMAIL_LOGIN and EMAIL_CONNECT send by_phone false.
        val byPhone = type == VerificationCodeType.PHONE_LOGIN || type == VerificationCodeType.PHONE_CONNECT
        return playerCall("/account/set_password", mapOf("code" to code, "by_phone" to byPhone, "password" to password)) { }
    }

    /** Players of this game who also linked the social account whose access token is given. */
    fun getFriends(token: String, platform: SocialPlatform): PromiseInterface<List<Friend>> =
        playerCall("/friends", mapOf("platform" to platform.name, "token" to token)) {
            // The decoded list is converted into a List.
            decodeList(it, Friend.serializer()).toList()
        }

    /** Has the server grant a community reward once per message. */
    fun verifyKtplayReward(gameUserId: String, messageId: String): PromiseInterface<Unit> =
        playerCall("/ktplay/reward", mapOf("game_user_id" to gameUserId, "message_id" to messageId)) { }

    /**
     * Also called after every login in onLoggedIn, where its result is not awaited.
     */
    fun fetchNews(): PromiseInterface<Int> = ServiceManager.noticeService.fetchNews()

    private fun fetchSurveyList() {
        // Failures are ignored, and surveyList keeps its previous value.
        request("/survey/list") { JSON.stableJSON.decodeFromJsonElement(SurveyList.serializer(), it) }
            .then { list -> surveyList = list }
    }

    /** The push token; sent for the signed-in player now, or for the next one to sign in. */
    fun subscribe(deviceToken: String) {
        // The token is also sent after each later login, since onLoggedIn calls sendPushToken.
        pushToken = deviceToken
        if (currentPlayer != null) sendPushToken()
        // Logged even when no player is signed in and nothing is sent.
        trackingKit.logEvent(TrackingEventName.SUBSCRIBE, mapOf("device_token" to deviceToken), TrackingKit.MDATA)
    }

    /**
     * Empty until subscribe sets it; sendPushToken sends nothing while it is empty.
     */
    private var pushToken = ""

    private fun sendPushToken() {
        if (pushToken.isNotEmpty()) request("/account/subscribe", mapOf("device_token" to pushToken)) { }
    }

    fun setDebug(isDebug: Boolean) {
        // Only the global flag changes; nothing already built is reconfigured here.
        Globals.isDebug = isDebug
        minfo("[BaseGameKit] debug=$isDebug")
    }

    /**
     * A missing key, a non-primitive value or a JSON null all give "".
     */
    private fun str(obj: JsonObject, key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    companion object {
        // The serialized player lives under this key: the init block reads it, onLoggedIn and
        // connect write it, and forgetSession removes it.
        private const val SESSION_KEY = "gamekit_session_player"
    }
}
