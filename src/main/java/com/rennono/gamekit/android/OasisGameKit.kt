/*
 * Exposes a single facade that a game calls for SDK features: initialization, login, purchases,
 * linked accounts, friends, sharing, surveys, rewarded ads, permissions, screen recording and
 * cloud-game setup. Most members forward to GameKitBridge or start a helper activity. Many first
 * log a sandbox event through trackingKit and then chain the real call with `.let`, so the log is
 * always written before the action and the action's value becomes the return. Login and relogin
 * show a loading dialog and, in a cloud-game session, wait until CloudGame reports the client
 * prepared before calling the bridge, passing the outcome through a fresh Promise.
 */
package com.rennono.gamekit.android

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import com.rennono.gamekit.BackgroundEvents
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.activity.GameKitGetFriendsActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.activity.PermissionActivity
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.ClazzUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.KTPlayUtil
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.PlugUtil
import com.rennono.gamekit.android.utils.RewardedAdCallback
import com.rennono.gamekit.android.utils.ShareKit
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.android.view.VideoFloatingEntry
import com.rennono.gamekit.entities.AgreementType
import com.rennono.gamekit.entities.ConnectPlatform
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.SdkChannelInfo
import com.rennono.gamekit.entities.SdkReleaseInfo
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.entities.SurveyList
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.utils.KTPlayInterface
import com.rennono.gamekit.utils.PlugInterface
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no state of its own beyond the lazy caches and the two helper instances; language, player
 * and purchase values live in GameKitBridge.
 */
object OasisGameKit {

    /**
     * Unlike initialize, isSandbox defaults to false here, so callers may omit it.
     */
    fun preInitialize(
        application: Application,
        isSandbox: Boolean = false,
        language: Language,
    ) = GameKitBridge.preInit(application, isSandbox, language)

    fun initialize(application: Application, isSandbox: Boolean, language: Language) =
        GameKitBridge.init(application, isSandbox, language)

    fun setDebug(isDebug: Boolean) = GameKitBridge.setDebug(isDebug)

    val releaseInfo: SdkReleaseInfo
        get() = SdkReleaseInfo

    /**
     * Read from the bridge once, on first access, and cached; a later change to the bridge's value
     * is not seen through this property.
     */
    val backgroundEvents: BackgroundEvents by lazy {
        GameKitBridge.backgroundEvents
    }

    val trackingKit: TrackingKit by lazy {
        GameKitBridge.trackingKit
    }

    /**
     * Created eagerly when the object is first touched, together with plug below.
     */
    val ktPlay: KTPlayInterface = KTPlayUtil()

    val plug: PlugInterface = PlugUtil()

    /**
     * The getter logs the language's lang code as a sandbox event and then reads the bridge value
     * again for the return; the setter writes straight to the bridge without logging.
     */
    var currentLanguage: Language
        get() = trackingKit.logSandboxEvent(
            "current_language", mapOf("currentLanguage" to GameKitBridge.currentLanguage.lang)
        ).let { GameKitBridge.currentLanguage }
        set(value) {
            GameKitBridge.currentLanguage = value
        }

    fun showPlayerCenter(activity: Activity) = trackingKit.logSandboxEvent("show_player_center", null)
        .let { GameKitBridge.showPlayerCenter(activity) }

    fun showAgreement(type: AgreementType) = GameKitBridge.showAgreement(type)

    val currentPlayer: Player?
        get() = trackingKit.logSandboxEvent("get_player_info", null)
            .let { GameKitBridge.baseGameKit.currentPlayer }

    fun showFloatingEntry(activity: Activity) = trackingKit.logSandboxEvent("floating_entry_show", null)
        .let { GameKitBridge.showFloatingEntry(activity) }

    fun hideFloatingEntry() = trackingKit.logSandboxEvent("floating_entry_hide", null)
        .let { GameKitBridge.hideFloatingEntry() }

    /**
     * The loading dialog may be null, hence the safe calls. In a cloud game the returned promise
     * stays pending until the client is prepared and the bridge login settles. The dialog is
     * cancelled in eventually, so it closes on both success and failure.
     */
    fun login(activity: Activity): PromiseInterface<Player> {
        val dialog = ActivityUtil.showLoadingDialog(activity)
        if (CloudGame.isCloudGame) {
            val promise = Promise<Player>()
            CloudGame.runWhenClientPrepared {
                GameKitBridge.login(activity).then {
                    promise.resolve(it)
                }.otherwise {
                    promise.reject(it)
                }.eventually {
                    dialog?.cancel()
                }
            }

            return promise
        } else {
            // `also` attaches the dialog cleanup and still returns the bridge's own promise to the
            // caller.
            return GameKitBridge.login(activity)
                .also { it.eventually { dialog?.cancel() } }
        }
    }

    /**
     * Same flow as login, but passes true as the bridge's second login argument on both paths.
     */
    fun relogin(activity: Activity): PromiseInterface<Player> {
        val dialog = ActivityUtil.showLoadingDialog(activity)
        if (CloudGame.isCloudGame) {
            val promise = Promise<Player>()
            CloudGame.runWhenClientPrepared {
                GameKitBridge.login(activity, true).then {
                    promise.resolve(it)
                }.otherwise {
                    promise.reject(it)
                }.eventually {
                    dialog?.cancel()
                }
            }

            return promise
        } else {
            return GameKitBridge.login(activity, true)
                .also { it.eventually { dialog?.cancel() } }
        }
    }

    fun switchAccount() = GameKitBridge.switchAccount()

    /**
     * productIds.toString() logs the list in its printed form, for example "[a, b]".
     */
    fun fetchProductCatalog(productIds: List<String>) =
        trackingKit.logSandboxEvent("fetch_product_catalog", mapOf("productIds" to productIds.toString()))
            .let { GameKitBridge.fetchProductCatalog(productIds) }

    fun purchase(productId: String, extensionParam: String?) = GameKitBridge.purchase(productId, extensionParam)

    /**
     * Logs the platform code, then hands the binding to GameKitFragmentBindActivity using the
     * caller's activity.
     */
    fun connect(activity: Activity, platform: ConnectPlatform) =
        trackingKit.logSandboxEvent("bind", mapOf("platform" to platform.platform))
            .let { GameKitFragmentBindActivity.bind(activity, platform) }

    /**
     * The `return` inside `let` leaves fetchFriends itself. Only FACEBOOK and VK start the friends
     * activity, and it is started from ActivityUtil's current activity rather than from a
     * caller-supplied one. Any other platform gets an already-rejected promise.
     */
    fun fetchFriends(platform: SocialPlatform): PromiseInterface<List<Friend>> {
        trackingKit.logSandboxEvent("fetch_friends", mapOf("platform" to platform.platform))
            .let {
                return when (platform) {
                    SocialPlatform.FACEBOOK -> GameKitGetFriendsActivity.startSelf(
                        ActivityUtil.getCurrentActivity(), SocialPlatform.FACEBOOK
                    )

                    SocialPlatform.VK -> GameKitGetFriendsActivity.startSelf(
                        ActivityUtil.getCurrentActivity(), SocialPlatform.VK
                    )

                    else -> Promise.rejectedPromise(Throwable("Unsupported platform"))
                }
            }
    }

    fun showFeedback(activity: Activity) = trackingKit.logSandboxEvent("show_feedback", null)
        .let {
            GameKitWebActivity.startSelf(
                activity, WebURLKit.feedback(WebURLKit.FeedbackType.SUGGEST, "")
            )
        }

    fun showCustomerService(activity: Activity) =
        trackingKit.logSandboxEvent("show_customer_service", null)
            .let { GameKitWebActivity.startSelf(activity, WebURLKit.getCustomerServiceUrl()) }

    /**
     * tipsNumber is read twice, once for the log and once for the result, so the two can differ if
     * it changes in between.
     */
    fun getCustomerUnreadQuantity(): Int = trackingKit.logSandboxEvent(
        "customer_unread_quantity", mapOf("unreadQuantity" to GameKitBridge.baseGameKit.tipsNumber)
    ).let { GameKitBridge.baseGameKit.tipsNumber }

    /**
     * Does nothing at all when remoteGameConfig is null: no toast and no page. When surveys are
     * disabled, it shows a localized toast and the `return` exits showSurvey. A null
     * extensionParam is sent as an empty string.
     */
    fun showSurvey(activity: Activity, extensionParam: String?) {
        trackingKit.logSandboxEvent("show_survey", mapOf("extensionParam" to extensionParam))
            .let {
                GameKitBridge.baseGameKit.remoteGameConfig?.let { config ->
                    if (!config.isSurveyAllowed) {
                        // The message text is resolved through a context wrapped by LanguageUtil,
                        // taken from the current activity, so it follows the SDK language.
                        ToastUtil.showL(
                            LanguageUtil.attachBaseContext(ActivityUtil.getCurrentActivity().baseContext)
                                .getString(
                                    R.string.gamekit_function_not_on
                                )
                        )
                        return
                    }

                    GameKitWebActivity.startSelf(
                        activity, WebURLKit.surveyUrl(extensionParam.orEmpty())
                    )
                }
            }
    }

    fun getSurveyList(): SurveyList = trackingKit.logSandboxEvent("survey_list", null)
        .let { GameKitBridge.baseGameKit.surveyList }

    /**
     * Returns the SdkChannelInfo object itself after logging.
     */
    fun getSdkChannelInfo(): SdkChannelInfo =
        trackingKit.logSandboxEvent("get_sdk_channel_info", null).let { SdkChannelInfo }

    fun share(activity: Activity, shareContents: Array<out ShareContent>): PromiseInterface<Unit> {
        // Checked before logging, so an empty share leaves no sandbox event.
        if (shareContents.isEmpty()) {
            return Promise.rejectedPromise(Throwable("shareContents cannot be empty"))
        }

        // The log map is keyed by platform code. If two contents share a platform, associate keeps
        // only the last one, so two entries for one platform log as one.
        trackingKit.logSandboxEvent("share",
            shareContents.associate { it.platform.platform to it.toString() })

        return ShareKit.share(activity, shareContents)
    }

    fun setGameRole(
        roleID: String,
        roleName: String,
        serverID: String,
        serverName: String,
        serverType: GameRole.ServerType,
        level: Int,
        vipLevel: Int,
        coins: Int,
    ) = GameKitBridge.baseGameKit.setGameRole(
        roleID,
        roleName,
        serverID,
        serverName,
        serverType,
        level,
        vipLevel,
        coins,
    )

    /**
     * Logs first, then loads and shows the ad through a static method on the Companion class of
     * the ad support class. It passes ActivityUtil's current activity, not one from the caller.
     */
    fun showRewardedAd(adName: String, extensionParam: String?, callback: RewardedAdCallback) {
        trackingKit.logSandboxEvent(
            "show_rewarded_ad", mapOf("adName" to adName, "extensionParam" to extensionParam)
        )

        // The ad support class is resolved by reflection at runtime
        ClazzUtil.invokeStaticMethod(
            "com.rennono.gamekit.support.AdmobUtil\$Companion",
            "createAndLoadRewardedAd",
            arrayOf<Any?>(
                adName, extensionParam, ActivityUtil.getCurrentActivity(), callback
            ),
            arrayOf<Class<*>>(
                String::class.java,
                String::class.java,
                Activity::class.java,
                RewardedAdCallback::class.java
            )
        )
    }

    fun fetchGameRoleList() = GameKitBridge.fetchGameRoleList()

    fun requestPermission(
        activity: Activity, permission: Array<String>, isGuide: Boolean = true,
        content: Array<String> = arrayOf()
    ) = PermissionActivity.startSelf(activity, permission, content, isGuide)

    /**
     * Dispatches to the main thread so it can be called from any thread. Each call creates its own
     * scope.
     */
    fun showScreenRecord(activity: Activity) {
        CoroutineScope(Dispatchers.Main).launch {
            VideoFloatingEntry.show(activity)
        }
    }

    fun hideScreenRecord() {
        CoroutineScope(Dispatchers.Main).launch {
            VideoFloatingEntry.hide()
        }
    }

    fun showAppReview(inApp: Boolean) = GameKitBridge.showAppReview(inApp)

    fun showAppDetail() = GameKitBridge.showAppDetail()

    /**
     * Maps each connection to its platform, keeping the order. A rejection from the bridge is
     * forwarded unchanged.
     */
    fun fetchConnectedPlatforms(): PromiseInterface<List<RevealedPlatform>> {
        val promise = Promise<List<RevealedPlatform>>()
        GameKitBridge.baseGameKit.fetchConnectedPlatforms().then {
            promise.resolve(it.map { connection -> connection.platform })
        }.otherwise { t ->
            promise.reject(t)
        }
        return promise
    }

    fun setupCloudGame(application: Application, completed: (MicroDeviceInfo) -> Unit) {
        GameKitBridge.setupCloudGame(application, completed)
    }

    /**
     * Shows a loading dialog, runs the caller's callback with the device info once the cloud
     * client is prepared, and then cancels the dialog.
     */
    fun runCloudGamePrepared(activity: Activity, completed: (MicroDeviceInfo) -> Unit) {
        val dialog = ActivityUtil.showLoadingDialog(activity)
        CloudGame.runWhenClientPrepared {
            completed.invoke(it)
            dialog?.cancel()
        }
    }

    /**
     * Returns true only when a running process has this process's pid and is named exactly the
     * package name. A secondary process such as "package:worker" therefore yields false. Every
     * process name seen is printed along the way.
     */
    private fun isCurrentProcess(application: Application): Boolean {
        val pid = Process.myPid()
        val activityManager =
            application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = activityManager.runningAppProcesses
        for (process in runningAppProcesses) {
            val proc = process.processName.also {
                println("[GameKit]================$it")
            }
            if (process.pid == pid && proc == application.packageName) return true
        }

        println("[GameKit]================not found current process")
        return false
    }

    fun onFirstActivityCreated() {
        GameKitBridge.onFirstActivityCreated()
    }

    /**
     * Passes straight through to the bridge in both directions; nothing is cached here.
     */
    var purchasedReachedLevelMoney: Double
        get() = GameKitBridge.purchasedReachedLevelMoney
        set(value) {
            GameKitBridge.purchasedReachedLevelMoney = value
        }
}
