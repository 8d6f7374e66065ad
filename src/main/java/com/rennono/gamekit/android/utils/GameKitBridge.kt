/*
 * Singleton that connects the game's calls to a BaseGameKit instance and to the attribution,
 * sharing and storage SDKs it sets up: Adjust, AppsFlyer, TikTok, MMKV and Glide. Startup runs in
 * order: initPrepare (via preInit or setupCloudGame) stores the Application, initializes MMKV and
 * registers lifecycle callbacks once; preInit then fills PackageSettings, starts the SDKs and
 * builds baseGameKit; init runs baseGameKit.init and, once it completes, applies the remote config
 * switches. The lifecycle callbacks keep currentActivity and a foreground counter up to date;
 * these drive background and restore events and a one-time device log. Most public calls wrap a
 * baseGameKit promise so that an exception thrown while starting the call becomes a rejection
 * rather than a crash.
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory
import com.bytedance.sdk.open.tiktok.TikTokOpenConfig
import com.rennono.gamekit.BackgroundEvents
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.paymentHandler
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.activity.GameKitPaymentCallActivity
import com.rennono.gamekit.android.activity.GameKitPersonalCenterActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.payment.AppStoreFactory
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.android.view.FloatingEntry
import com.rennono.gamekit.entities.AgreementType
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.LocalGameConfig
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RemoteGameConfig
import com.rennono.gamekit.entities.SdkReleaseInfo
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.events.AppsflyerAttributionEvent
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.logging.mwarning
import com.rennono.gamekit.payment.entities.PackageSet
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.payment.entities.PurchaseEvent
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.tencent.mmkv.MMKV
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GameKitBridge {
    /**
     * Set on the first initPrepare call; later calls from preInit or setupCloudGame return early,
     * so lifecycle callbacks are never registered twice.
     */
    private var initPrepared = false
    /**
     * Holds only the SDK's own activities, weakly, so exitSdkActivity can finish them without this
     * list keeping destroyed screens in memory.
     */
    private val activityList = mutableListOf<WeakReference<Activity>>()
    lateinit var trackingKit: TrackingKit
    lateinit var backgroundEvents: BackgroundEvents
    /**
     * Null until preInit has assigned baseGameKit; after that it returns whatever remote config
     * baseGameKit currently holds.
     */
    val remoteConfig: RemoteGameConfig?
        get() = if (::baseGameKit.isInitialized) baseGameKit.remoteGameConfig else null
    /**
     * Before baseGameKit exists, reads return null and writes are dropped without effect.
     */
    var currentGameRole: GameRole?
        get() = if (::baseGameKit.isInitialized) baseGameKit.currentGameRole else null
        set(value) {
            if (::baseGameKit.isInitialized) {
                baseGameKit.currentGameRole = value
            }
        }
    /**
     * The backing field keeps the language chosen before preInit; once baseGameKit exists, reads
     * come from baseGameKit instead.
     */
    var currentLanguage: Language = Language.ENGLISH
        get() = if (::baseGameKit.isInitialized) baseGameKit.currentLanguage else field
        set(value) {
            field = value
            if (::baseGameKit.isInitialized) {
                // baseGameKit is written only when the value differs, but the application context
                // is re-wrapped on every assignment.
                if (baseGameKit.currentLanguage != value) {
                    baseGameKit.currentLanguage = value
                }
                GameKitContextWrapper.wrap(application, value.lang)
            }
        }

    /**
     * Has no initialization check, so it may only be used after preInit has assigned baseGameKit.
     */
    var purchasedReachedLevelMoney: Double
        get() = baseGameKit.purchasedReachedLevelMoney
        set(value) { baseGameKit.purchasedReachedLevelMoney = value }

    lateinit var baseGameKit: BaseGameKit
    lateinit var application: Application
    /**
     * Assigned by the lifecycle callbacks, which skip the billing library's proxy activity.
     */
    lateinit var currentActivity: Activity

    /**
     * -1 means no activity has started yet. The first start sets it to 0, runs one-time setup,
     * then increments it. Afterwards it counts started-but-not-stopped activities, so 0 means the
     * app is in the background.
     */
    private var foregroundCount = -1
    /**
     * Set when the foreground count drops to 0 and cleared on the next activity start.
     */
    var isEnterBack = false
    private val gamekitLifeMonitor = GamekitLifeMonitor()

    /**
     * Created in init only when the remote config allows screenshot sharing, so it stays null
     * otherwise.
     */
    var screenShotListenManager:ScreenShotListenManager? = null

    fun isInitializedScreenShot():Boolean{
        return screenShotListenManager!=null
    }

    /**
     * Registered on the Application, so these callbacks see every activity in the app, including
     * the game's own.
     */
    private fun registerActivityLifecycleCallbacks() {
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                Adjust.onPause()
            }

            override fun onActivityStarted(activity: Activity) {
                // A count of 0 here means the app is returning from the background. The first-ever
                // start is still at -1, so it does not log sdk_restore.
                if (foregroundCount == 0) {
                    logEvent("sdk_restore", null, TrackingKit.MDATA)
                }
                // One-time setup on the first start: it records the screen size (e.g.
                // "1080*2400"), logs device info and checks for unfinished purchases. For example,
                // the count goes -1 → 0 → 1; a stop brings it back to 0 and logs sdk_enter_bg; the
                // next start logs sdk_restore and sets it to 1.
                if (foregroundCount == -1) {
                    foregroundCount = 0
                    PackageSettings.put(
                        "screen", DisplayUtil.getScreenWidth(activity)
                            .toString() + "*" + DisplayUtil.getScreenHeight(activity)
                    )
                    logDevices(activity)
                    startHandleIncompletePayment()
                }
                isEnterBack = false
                foregroundCount++

            }

            override fun onActivityStopped(activity: Activity) {
                // A matching stop for each start brings the count back to 0 only when no activity
                // is visible. That count triggers the background event and stops screen casting.
                foregroundCount--
                if (foregroundCount == 0) {
                    logEvent("sdk_enter_bg", null, TrackingKit.MDATA)
                    isEnterBack = true
                    ScreenCastUtil.stop(activity)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Only the first created activity is taken here, and only if it is not the billing
                // proxy. Later activities become current through onActivityResumed.
                if (!::currentActivity.isInitialized&&!activity.localClassName.contains("com.android.billingclient.api.ProxyBillingActivity")) {
                    currentActivity = activity
                    mdebug("onActivityCreated " + activity.localClassName)
                }
                // Matched on the class name, so only activities in the SDK's activity package are
                // tracked for exitSdkActivity.
                if (activity.localClassName.contains("com.rennono.gamekit.android.activity")) {
                    activityList.add(WeakReference(activity))
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityResumed(activity: Activity) {
                Adjust.onResume()
                // The billing proxy is skipped, so currentActivity stays on the activity
                // underneath it while a purchase is in progress.
                if (!activity.localClassName.contains("com.android.billingclient.api.ProxyBillingActivity")){
                    currentActivity = activity
                    mdebug("onActivityResumed " + activity.localClassName)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    /**
     * Safe to reach from both setupCloudGame and preInit; only the first call does the work.
     */
    private fun initPrepare(application: Application) {
        if (initPrepared) {
            minfo("initPrepare already called")
            return
        }
        initPrepared = true
        GameKitBridge.application = application
        // MMKV must be initialized before logDevices calls defaultMMKV on the first activity
        // start.
        MMKV.initialize(application)
        registerActivityLifecycleCallbacks()
    }

    /**
     * Sets everything up except the network init. PackageSettings is filled first because initAF,
     * adjustInit and tiktokInit read their keys from it.
     */
    fun preInit(
        application: Application,
        isSandbox: Boolean,
        language: Language
    ) {
        initPrepare(application)

        gamekitLifeMonitor.onGameKitInitBefore(application)

        initPackageSettings(application)
        initAF(application)
        adjustInit(application,isSandbox)
        tiktokInit()


        baseGameKit = BaseGameKit(
            GameKitEngine(),
            LocalGameConfig(isSandbox, language),
            CloudGame.isCloudGame,
        )

        // Reads the language back from the new baseGameKit. Because baseGameKit is now
        // initialized, the setter also wraps the application context with it.
        currentLanguage = baseGameKit.currentLanguage
        backgroundEvents = baseGameKit.backgroundEvents
        trackingKit = baseGameKit.trackingKit
    }

    /**
     * If preInit has already run, only the language is updated before init starts, so the other
     * arguments are ignored on that path.
     */
    fun init(application: Application, isSandbox: Boolean, language: Language) {
        if(!this::baseGameKit.isInitialized) {
            preInit(application, isSandbox, language)
        }else{
            currentLanguage = language
        }
        // Everything inside this block runs only after baseGameKit.init completes, which is when
        // remoteConfig becomes available.
        baseGameKit.init().then {
            val config = baseGameKit.remoteGameConfig
            if (config != null) {
                // 判断是否允许上报
                if (!config.appsFlyerAllowed) {
                    AppsFlyerLib.getInstance().stop(true, application)
                }

                if (config.screenshotShareAllowed) {
                    screenShotListenManager = ScreenShotListenManager.newInstance(application)
                    screenShotListenManager?.startListen()
                }
            }
            gamekitLifeMonitor.onGameKitInitCompleted(application)
            // The background image is only preloaded into Glide on the main thread. Nothing is
            // shown here.
            CoroutineScope(Dispatchers.Main).launch {
                if(remoteConfig!=null){
                    Glide.with(application).load(remoteConfig!!.gameStyleBackgroundURL).preload()
                }
            }
            // Runs after remote config is present, because each optional module is gated on a
            // remote config flag.
            initSupport()
        }
        // Called right after the then callback is registered, so it does not wait for remote
        // config.
        gamekitLifeMonitor.onGameKitInitLater(application)
    }

    fun onFirstActivityCreated() {
        if (::baseGameKit.isInitialized) {
            baseGameKit.onFirstActivityCreated()
        }
    }

    /**
     * Returns its own promise. It settles through baseGameKit's login promise, or is rejected if
     * starting the login throws.
     */
    fun login(activity: Activity,isLoginEnforced: Boolean = false): PromiseInterface<Player> {
        val promise = Promise<Player>()
        try {
            baseGameKit.login(isLoginEnforced = isLoginEnforced).takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.login -> exception:${exp.message}")
            // A promise that is no longer pending is left alone, so one that has already settled
            // is never rejected a second time.
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise
    }

    fun switchAccount(): PromiseInterface<Player> {
        val promise = Promise<Player>()
        try {
            // Uses the same promise wrapping as login, but passes true to baseGameKit.login.
            baseGameKit.login(true).takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.switchAccount -> exception:${exp.message}")
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise
    }

    fun loginByPlatform(
        activity: Activity,
        platform: Platform,
        platformCredential: PlatformCredentials
    ): PromiseInterface<Player> {
        val promise = Promise<Player>()
        try {
            baseGameKit.loginForPlatform(platform, platformCredential)
                .takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.loginByPlatform -> exception:${exp.message}")
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise

    }

    /**
     * Opens the personal center on top of the given activity. There is no initialization check
     * here.
     */
    fun showPlayerCenter(activity: Activity) {
        activity.startActivity(
            Intent()
                .setClass(
                    activity,
                    GameKitPersonalCenterActivity::class.java
                )
        )
    }

    fun showFloatingEntry(activity: Activity) {
        // The FAB_show event is logged even when remote config is missing or disallows the button
        // and nothing is shown.
        GAAnalytics.INSTANCE.logEvent("FAB_show")
        remoteConfig?.let {
            if (it.ogButtonAllowed) {
                // FloatingEntry is shown and hidden on the main dispatcher, so these methods can
                // be called from any thread.
                CoroutineScope(Dispatchers.Main).launch {
                    FloatingEntry.show(activity)
                }
            }
        }
    }

    fun hideFloatingEntry() {
        GAAnalytics.INSTANCE.logEvent("FAB_hide")
        CoroutineScope(Dispatchers.Main).launch {
            FloatingEntry.hide()
        }
    }
    /**
     * Tracking errors are logged as warnings and never reach the caller.
     */
    private fun doLogEvent(eventName: String, parameters: Map<String, Any> ?, consumer: Int ) {
        try {
            baseGameKit.trackingKit.logEvent(eventName, parameters, consumer)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.logEvent -> $eventName -> exception:${exp.message}")
        }
    }

    fun logEvent(eventName: String, parameters: Map<String, Any>?, consumer: Int) {
        // In a cloud game, the event is queued until the cloud client is ready; otherwise it is
        // sent at once.
        if (CloudGame.isCloudGame) {
            CloudGame.runWhenClientPrepared {
                doLogEvent(eventName, parameters, consumer)
            }
        } else {
            doLogEvent(eventName, parameters, consumer)
        }
    }

    /**
     * Fills PackageSettings with app, build and device values, which later code reads as strings.
     */
    private fun initPackageSettings(application: Application) {
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.packageManager.getPackageInfo(
                application.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            application.packageManager.getPackageInfo(application.packageName, 0)
        }
        // From API 28 (Android P), the long version code is used; older devices use the int
        // versionCode.
        val build_version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            packageInfo.versionCode.toString()
        }
        val packageName = application.packageName

        // getIdentifier returns 0 for a missing resource, and getString(0) then throws. The app
        // must therefore define game_code and store_code string resources.
        val gameCode = application.getString(
            application.resources.getIdentifier(
                "game_code",
                "string",
                application.packageName
            )
        )
        val storeCode =
            application.getString(
                application.resources.getIdentifier(
                    "store_code",
                    "string",
                    application.packageName
                )
            ).lowercase(
                Locale.ROOT
            )
        PackageSettings.put("game_code", gameCode)
        PackageSettings.put("store_code", storeCode)
        PackageSettings.put("sdk_version", SdkReleaseInfo.version)
        PackageSettings.put("package_name", packageName)
        PackageSettings.put("client_version", packageInfo.versionName)
        PackageSettings.put("client_build_version", build_version)
        PackageSettings.put("deviceId", PackageSettings.getDeviceId(application))
        PackageSettings.put("os", "android")
        PackageSettings.put("idfa", "")
        PackageSettings.put("idfv", "")
        val microDeviceInfo = CloudGame.microDeviceInfo
        // On a cloud device, the device fields come from the cloud client's MicroDeviceInfo
        // instead of the local Build values.
        if (microDeviceInfo != null) {
            PackageSettings.put("manufacturer", microDeviceInfo.manufacturer)
            PackageSettings.put("osVersion", microDeviceInfo.osVersion)
            PackageSettings.put("device_model", microDeviceInfo.deviceModel)
            PackageSettings.put("device_brand", microDeviceInfo.deviceBrand)
            PackageSettings.put("androidId", microDeviceInfo.androidId)

        } else {
            PackageSettings.put("manufacturer", Build.MANUFACTURER)
            PackageSettings.put("osVersion", Build.VERSION.RELEASE)
            PackageSettings.put("device_model", Build.MODEL)
            PackageSettings.put("device_brand", Build.BRAND)
            PackageSettings.put("androidId", PackageSettings.getAndroidId(application))
        }
        PackageSettings.put("jailBreak", "")
    }

    fun fetchProductCatalog(productIds: List<String>): PromiseInterface<List<StoreProductInfo>> {
        // Empty ids are dropped before the store query, e.g. ["gem_1", "", "gem_2"] becomes
        // ["gem_1", "gem_2"].
        val nonEmptyProductIds = productIds.filter { it.isNotEmpty() }
        mdebug("--->>> nonEmptyProductIds -> $nonEmptyProductIds")
        return baseGameKit.engine.paymentHandler.getAppStoreProductInfo(nonEmptyProductIds)
    }

    /**
     * 开始支付流程
     */
    fun purchase(productId: String, extensionParam: String?): PromiseInterface<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        try {
            // A purchase starts only when a game role with a non-empty roleID is set. Otherwise
            // the returned promise is rejected with "currentGameRole is null".
            val purchasePromise = if (currentGameRole != null && currentGameRole!!.roleID.isNotEmpty()) {
                // The purchase runs through GameKitPaymentCallActivity, started from
                // ActivityUtil's current activity, and the activity's promise settles the returned
                // one.
                GameKitPaymentCallActivity.startSelf(
                    ActivityUtil.currentActivity,
                    productId,
                    extensionParam
                )
            } else {
                Promise.rejectedPromise(Throwable("currentGameRole is null"))
            }
            purchasePromise.takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.purchase -> exception:${exp.message}")
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise
    }

    fun startPurchase(productId: String): PromiseInterface<PurchaseResult> {
        // Goes straight to baseGameKit, with no role check and no payment activity.
        return baseGameKit.purchase(PaymentPackage(productId), PurchaseEvent.DELIVERED)
    }

    fun getPackage(): PromiseInterface<PackageSet> {
        val promise = Promise<PackageSet>()
        try {
            baseGameKit.getPaymentPackages().takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.getPackage -> exception:${exp.message}")
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise
    }

    private fun startHandleIncompletePayment() {
        // The Huawei helper is optional. It is looked up by name and its companion's
        // fetchOwnedPurchase is called only if the class is present.
        if (ClazzUtil.checkClazz("com.rennono.gamekit.support.HuaWeiPayUtil")) {
            ClazzUtil.invokeStaticMethod(
                "com.rennono.gamekit.support.HuaWeiPayUtil\$Companion",
                "fetchOwnedPurchase",
                arrayOf(),
                arrayOf()
            )
        }
    }

    /**
     *  初始化由 sdk 管理的第三方 sdk ==>> ktplay、plug、adMob
     */
    private fun initSupport() {
        // Either missing precondition logs an error and skips all optional modules; there is no
        // retry here.
        if (remoteConfig == null) {
            merror("Gamekit configuration information acquisition failed, failed to complete the third-party SDK initialization")
            return
        }
        if (!::currentActivity.isInitialized) {
            merror("initSupport -> currentActivity is not initialized")
            return
        }
        // Each optional module needs its class on the classpath and its remote flag enabled. Its
        // companion init receives ActivityUtil's current activity.
        if (ClazzUtil.checkClazz("com.rennono.gamekit.support.KTPlayUtil") && remoteConfig!!.ktplayAllowed) {
            ClazzUtil.invokeStaticMethod(
                "com.rennono.gamekit.support.KTPlayUtil\$Companion",
                "startWithAppKey",
                arrayOf(ActivityUtil.currentActivity),
                arrayOf(Activity::class.java)
            )
        }
        if (ClazzUtil.checkClazz("com.rennono.gamekit.support.PlugUtil") && remoteConfig!!.plugAllowed) {
            ClazzUtil.invokeStaticMethod(
                "com.rennono.gamekit.support.PlugUtil\$Companion",
                "init",
                arrayOf(ActivityUtil.currentActivity),
                arrayOf(Activity::class.java)
            )
        }
        if (ClazzUtil.checkClazz("com.rennono.gamekit.support.AdmobUtil") && remoteConfig!!.admobADAllowed) {
            ClazzUtil.invokeStaticMethod(
                "com.rennono.gamekit.support.AdmobUtil\$Companion",
                "init",
                arrayOf(ActivityUtil.currentActivity),
                arrayOf(Activity::class.java)
            )
        }
    }


    private fun logDevices(activity: Activity) {
        val displayMetrics = DisplayMetrics()
        if (::currentActivity.isInitialized) {
            // The window manager's display also serves activities whose base context is a
            // language configuration context, which has no display of its own.
            currentActivity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        }
        // Divides by 1024³, so a value of 2147483648 is logged as 2.0.
        val remainingStorage = PhoneUtil.getRomAvailableSize() * 1f / (1024 * 1024 * 1024)
        // Each ABI is followed by ";", e.g. "arm64-v8a;armeabi-v7a;". The pre-Lollipop branch
        // joins the two ABIs with a single ";".
        val abis = StringBuilder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (value in Build.SUPPORTED_ABIS) {
                abis.append(value).append(";")
            }
        } else {
            abis.append(Build.CPU_ABI).append(";").append(Build.CPU_ABI2)
        }
        val kv = MMKV.defaultMMKV()
        // device_ram and device_runram are both divided by 1024³. device_runram is total memory
        // minus available memory, so 8 and 3 units give 5.
        val params = mapOf(
            Pair("device_ram", PhoneUtil.getFieldFromMemInfo(activity) / (1024 * 1024 * 1024f)),
            Pair(
                "device_runram",
                (PhoneUtil.getFieldFromMemInfo(activity) - PhoneUtil.getAvailMemory(activity)) / (1024 * 1024 * 1024f)
            ),
            Pair("cpu_type", abis.toString()),
            Pair("cpu_chipset", PhoneUtil.getFieldFromCpuInfo()),
            Pair("device_ppi", displayMetrics.densityDpi),
            Pair("Remaining_storage_space", remainingStorage),
            Pair("GPU_type", kv.decodeString("gpu_type", "") ?: "")
        )
        logEvent("sdk_log_device", params, TrackingKit.MDATA)
    }

    private fun initAF(application: Application) {
        // On success, copies each present attribution field into PackageSettings as a string and
        // then re-logs the channel if tracking is ready.
        val attributionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                if (conversionData != null && conversionData.isNotEmpty()) {
                    val adgroup: Any? = conversionData["adgroup"]
                    if (adgroup != null) {
                        PackageSettings.put("adgroup", adgroup.toString())
                    }
                    val mediaSource: Any? = conversionData["media_source"]
                    if (mediaSource != null) {
                        PackageSettings.put("media_source", mediaSource.toString())
                    }
                    val adset: Any? = conversionData["adset"]
                    if (adset != null) {
                        PackageSettings.put("adset", adset.toString())
                    }
                    val campaign: Any? = conversionData["campaign"]
                    if (campaign != null) {
                        PackageSettings.put("campaign", campaign.toString())
                    }
                    val af_status: Any? = conversionData["af_status"]
                    if (af_status != null) {
                        PackageSettings.put("af_status", af_status.toString())
                    }
                    // trackingKit is assigned only at the end of preInit, so attribution that
                    // arrives earlier is stored but not logged here.
                    if (::trackingKit.isInitialized) {
                        trackingKit.logChannel()
                    }
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                // Forwards deep-link attribution data through OasisGameKit's background events.
                // The map may be null.
                OasisGameKit.backgroundEvents.appsflyerAttribution.notify(AppsflyerAttributionEvent(attributionData))
            }

            override fun onAttributionFailure(errorMessage: String?) {
            }

        }
        val dev_key = PackageSettings.get("appsflyer_dev_key")
        // With no dev key, AppsFlyer is never initialized or started.
        if (dev_key.isEmpty()) {
            return
        }
        // Uses the device id from PackageSettings as the customer user id before init and start.
        AppsFlyerLib.getInstance().setCustomerUserId(PackageSettings.getDeviceId(application))
        AppsFlyerLib.getInstance().init(dev_key, attributionListener, application)
        AppsFlyerLib.getInstance().start(application)
    }

    internal fun exitSdkActivity() {
        // References whose activity has already been collected are skipped. The list is emptied
        // afterwards, even if some activities did not finish.
        for (item in activityList) {
            item.get()?.finish()
        }
        activityList.clear()
    }

    fun fetchGameRoleList(): PromiseInterface<List<GameRole>> {
        val promise = Promise<List<GameRole>>()
        try {
            baseGameKit.fetchGameRoleList().takeDelegation(promise)
        } catch (exp: Exception) {
            mwarning("GameKitBridge.fetchGameRoleList -> exception:${exp.message}")
            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                promise.reject(exp)
            }
        }
        return promise
    }

    fun showAgreement(type: AgreementType) {
        // An empty agreement string opens nothing; otherwise it opens in GameKitWebActivity over
        // currentActivity.
        val agreement = baseGameKit.getAgreement(type)
        if (agreement.isNotEmpty()) {
            GameKitWebActivity.startSelf(currentActivity, agreement, showBack = true)
        }
    }
    private fun tiktokInit() {
        // A missing key is logged and TikTok is left uninitialized; the other SDKs are not
        // affected.
        val key = PackageSettings.get("tiktok_client_key")
        if (key.isEmpty()) {
            merror("<string name=\"tiktok_client_key\">your_app_id</string> is not found in your sdk_config.xml")
            return
        }
        val config = TikTokOpenConfig(key)
        TikTokOpenApiFactory.init(config)
    }
    /**
     * init调用之前
     */
    private fun adjustInit(application: Application,isSandbox: Boolean) {
        // Without an app token, Adjust is never created, so the Adjust onPause and onResume calls
        // in the lifecycle callbacks act on an SDK that was not set up.
        val appToken = PackageSettings.get("adjust_app_token")
        if (appToken.isEmpty()) {
            merror("<string name=\"adjust_app_token\">your_app_id</string> is not found in your sdk_config.xml")
            return
        }
        val config =
            AdjustConfig(
                application,
                appToken,
                if (isSandbox) {
                    AdjustConfig.ENVIRONMENT_SANDBOX
                } else {
                    AdjustConfig.ENVIRONMENT_PRODUCTION
                }
            )
        val tracker = PackageSettings.get("adjust_default_tracker")
        if (tracker.isNotEmpty()) {
            config.setDefaultTracker(tracker)
        }

        val adjust_secret_id = PackageSettings.get("adjust_secret_id")
        val adjust_info1 = PackageSettings.get("adjust_info1")
        val adjust_info2 = PackageSettings.get("adjust_info2")
        val adjust_info3 = PackageSettings.get("adjust_info3")
        val adjust_info4 = PackageSettings.get("adjust_info4")
        // The app secret is set only when all five values are present. A value that is not a
        // number makes toLong throw; the error is printed and Adjust still starts without a
        // secret.
        if (adjust_secret_id.isNotEmpty() && adjust_info1.isNotEmpty() && adjust_info2.isNotEmpty() && adjust_info3.isNotEmpty() && adjust_info4.isNotEmpty()) {
            try {
                config.setAppSecret(
                    adjust_secret_id.toLong(),
                    adjust_info1.toLong(),
                    adjust_info2.toLong(),
                    adjust_info3.toLong(),
                    adjust_info4.toLong()
                )
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // Re-logs the channel whenever Adjust attribution changes, but only after preInit has
        // assigned trackingKit.
        config.setOnAttributionChangedListener {
            if (::trackingKit.isInitialized) {
                trackingKit.logChannel()
            }
        }
        Adjust.onCreate(config)
    }
    fun subscribe(deviceToken: String){
        // Ignored before preInit; the token is not kept for later.
        if(::baseGameKit.isInitialized) {
            baseGameKit.subscribe(deviceToken = deviceToken)
        }
    }
    fun setDebug(isDebug: Boolean) {
        // Ignored before preInit; the flag is not kept for later.
        if(::baseGameKit.isInitialized) {
            baseGameKit.setDebug(isDebug)
        }
    }

    /**
     * Picks the store implementation from the lowercased store_code. Any exception is printed and
     * the request is dropped.
     */
    fun showAppReview(inApp: Boolean){
        CoroutineScope(Dispatchers.Main).launch{
            try {
                val code = PackageSettings.get("store_code")
                val appStore = AppStoreFactory(code).getInstance()
                appStore.showAppReview(inApp)
            } catch (exp: Exception) {
                exp.printStackTrace()
            }
        }
    }
    fun showAppDetail(){
        CoroutineScope(Dispatchers.Main).launch{
            // Like showAppReview, but opens the store's detail page; failures are printed only.
            CoroutineScope(Dispatchers.Main).launch{
                try {
                    val code = PackageSettings.get("store_code")
                    val appStore = AppStoreFactory(code).getInstance()
                    appStore.showAppDetail()
                } catch (exp: Exception) {
                    exp.printStackTrace()
                }
            }
        }
    }

    /**
     *  需要在gamekit.init之前初始化
     */
    fun setupCloudGame(application: Application,completed: (MicroDeviceInfo) -> Unit) {
        // Calls initPrepare first, so the Application and MMKV are ready before CloudGame.setup.
        // When preInit later runs initPrepare again, it returns early.
        initPrepare(application)
        CloudGame.setup(application) {
           completed(it)
        }
    }
}
