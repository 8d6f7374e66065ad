/*
 * Hooks SDK startup in two phases, with onGameKitInitCompleted left empty. Before init, it starts
 * VK and Twitter only when their package settings are filled in, then resolves an advertising ID
 * into PackageSettings. Later, it configures remote config, logs a prediction event for each true
 * flag, and hands the messaging token to GameKitBridge.subscribe. The ad ID and remote config
 * lookups finish asynchronously, so their results can arrive after these callbacks return.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Application
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.ralsalio.gamekit.android.entity.PackageSettings
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.sdk.R
import com.twitter.sdk.android.core.Twitter
import com.vk.api.sdk.VK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GamekitLifeMonitor : GameKitLifeCallbacks {
    override fun onGameKitInitBefore(application: Application) {
        val vkAppId = PackageSettings.get("vk_app_id")
        if (vkAppId.isNotEmpty() && vkAppId != "0" && vkAppId != "1") {
            VK.initialize(application)
        }
        if (PackageSettings.get("twitter_consumer_key").isNotEmpty()) {
            Twitter.initialize(application)
        }
        setAdIDbyCoroutine(application)
    }

    override fun onGameKitInitLater(application: Application) {
        val remoteConfig = Firebase.remoteConfig
        // A fetched config younger than 3600 seconds, one hour, is reused instead of fetched
        // again.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 3600 }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // Until a fetch activates, getBoolean reads these XML defaults.
        remoteConfig.setDefaultsAsync(R.xml.gamekit_remote_config_defaults)

        try {
            CoroutineScope(Dispatchers.IO).launch {
                // fetchAndActivate returns a Play services Task, and the listener receives its
                // result after the coroutine body has returned.
                remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Each flag is checked on its own, so one successful fetch can log both
                        // events, while a failed fetch logs neither.
                        if (remoteConfig.getBoolean("sdk_prediction_churn")) {
                            GameKitBridge.logEvent("sdk_prediction_churn")
                        }
                        if (remoteConfig.getBoolean("sdk_prediction_spend")) {
                            GameKitBridge.logEvent("sdk_prediction_spend")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The token request is asynchronous, and a failure is only printed, with no retry here.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                GameKitBridge.subscribe(token)
            } else {
                println("Fetching FCM registration token failed ，${task.exception}")
            }
        }
    }

    private fun setAdIDbyCoroutine(context: Context) {
        // Cloud game device info takes precedence, and its adId is stored without the
        // limit-tracking check applied below.
        val microDeviceInfo = CloudGame.microDeviceInfo
        if (microDeviceInfo != null) {
            PackageSettings.setAdID(microDeviceInfo.adId)
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // This call blocks, which is why it runs on the IO dispatcher.
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    // An ID is stored only when ad tracking is not limited and the ID is non-null.
                    if (!adInfo.isLimitAdTrackingEnabled) {
                        adInfo.id?.let {
                            if (it != "00000000-0000-0000-0000-000000000000") {
                                PackageSettings.setAdID(it)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // On failure the ad ID stays unset in PackageSettings.
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onGameKitInitCompleted(application: Application) {

    }
}
