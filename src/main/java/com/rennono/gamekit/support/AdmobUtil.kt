package com.rennono.gamekit.support

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.RewardedAdCallback
import com.rennono.gamekit.entities.ADMobOptions
import com.rennono.gamekit.logging.mdebug

/**
 * AdMob rewarded ads. Reached by reflection from GameKitBridge.initSupport (init, when the remote
 * config allows AdMob) and OasisGameKit.showRewardedAd (createAndLoadRewardedAd).
 */
class AdmobUtil {
    companion object {
        fun init(activity: Activity) {
            MobileAds.initialize(activity)
        }

        /**
         * Loads the rewarded ad of the ad unit adName and shows it as soon as it loads, with a
         * loading dialog meanwhile. The reward is verified server side for the current player,
         * with extensionParam as custom data.
         */
        fun createAndLoadRewardedAd(
            adName: String,
            extensionParam: String?,
            activity: Activity,
            callback: RewardedAdCallback
        ) {
            mdebug("AdmobUtil createAndLoadRewardedAd $adName")
            val options = ADMobOptions(
                GameKitBridge.baseGameKit.currentPlayer?.playerId ?: "",
                extensionParam ?: ""
            )
            // Ads are loaded from the main thread.
            activity.runOnUiThread {
                val dialog = ActivityUtil.showLoadingDialog(activity)
                RewardedAd.load(
                    activity, adName, AdRequest.Builder().build(),
                    RewardedAdLoadListener(dialog, callback, options, activity)
                )
            }
        }
    }
}
