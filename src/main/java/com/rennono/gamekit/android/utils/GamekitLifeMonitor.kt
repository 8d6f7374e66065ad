/*
 * Sets up third-party services around GameKit's start-up callbacks. Before init, VK and Twitter
 * start only when their package settings are filled in, and an advertising ID is stored either
 * from CloudGame's device info or from a background lookup. After init, Firebase Remote Config is
 * set up, fetched and activated, and its flags either log prediction events to Firebase tracking
 * or change the time AppsFlyer waits between sessions. The FCM token is also fetched and passed to
 * GameKitBridge.subscribe. The ad-ID lookup and the remote-config fetch run on IO coroutines, so
 * their results can arrive after these callbacks return.
 */
package com.rennono.gamekit.android.utils

import android.app.Application
import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.tracking.TrackingKit
import com.oasis.sdk.R
import com.twitter.sdk.android.core.Twitter
import com.vk.api.sdk.VK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 这里处理三方初始化，都是sdk本身的事。
 */
class GamekitLifeMonitor: GameKitLifeCallbacks {
    override fun onGameKitInitBefore(application: Application ) {
        //vk
        val vkAppId = PackageSettings.get("vk_app_id")
        // An ID of "0" or "1" counts the same as an empty one, so VK starts only for any other
        // non-empty value.
        if(vkAppId.isNotEmpty() && vkAppId != "0" && vkAppId != "1") {
            VK.initialize(application)
        }
        //推特登录
        if (PackageSettings.get("twitter_consumer_key").isNotEmpty())
            Twitter.initialize(application)

        // May return before the ad ID is stored, because the fallback path finishes on a
        // background coroutine.
        setAdIDbyCoroutine(application)
    }

    // 处理sdk需要初始化的业务
    override fun onGameKitInitLater(application: Application) {
        Firebase.remoteConfig.let {remoteConfig ->
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
                // Fetches made within 3600 seconds (one hour) of the last successful fetch are
                // served from the cache instead of the server.
                minimumFetchIntervalInSeconds = 3600
            })
            // The XML defaults cover any key the server does not send.
            remoteConfig.setDefaultsAsync(R.xml.gamekit_remote_config_defaults)
            try {
                CoroutineScope(Dispatchers.IO).launch {
                    // Flags are read only after fetchAndActivate succeeds; if it fails, no event
                    // is logged and AppsFlyer is left unchanged.
                    remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val isChurn = remoteConfig.getBoolean("sdk_prediction_churn")
                            val isSpend = remoteConfig.getBoolean("sdk_prediction_spend")
                            if(isChurn){
                                GameKitBridge.logEvent("sdk_prediction_churn", null, TrackingKit.FIREBASE)
                            }
                            if(isSpend){
                                GameKitBridge.logEvent("sdk_prediction_spend", null, TrackingKit.FIREBASE)
                            }
                            // Only positive values are applied; zero or a negative value leaves
                            // AppsFlyer's own setting in place.
                            if(remoteConfig.getLong("af_min_time_between_sessions") > 0){
                                AppsFlyerLib.getInstance().setMinTimeBetweenSessions(remoteConfig.getLong("af_min_time_between_sessions").toInt())
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        // If fetching the token fails, the error is printed and subscribe is not called.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                println("Fetching FCM registration token failed ，${task.exception}")
                return@addOnCompleteListener
            }
            val token = task.result
            GameKitBridge.subscribe(token)
        }

    }

    /**
     * The ad ID from CloudGame.microDeviceInfo is preferred and stored at once. Otherwise Google
     * Play services is asked on an IO thread, because getAdvertisingIdInfo blocks and cannot run
     * on the main thread.
     */
    private fun setAdIDbyCoroutine(context: Context){
        val deviceInfo = CloudGame.microDeviceInfo
        if (deviceInfo != null) {
            PackageSettings.setAdID(deviceInfo.adId)
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // setAdID is called only when limit-ad-tracking is off and a usable ID comes
                    // back; otherwise this call stores nothing.
                    if (!adInfo.isLimitAdTrackingEnabled && adInfo.id != null && adInfo.id != "00000000-0000-0000-0000-000000000000") {
                        PackageSettings.setAdID(adInfo.id!!)
                    }
                } catch (e: Exception) {
                    // Any failure of the lookup is printed, and no ad ID is stored by this path.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onGameKitInitCompleted(application: Application) {
    }
}
