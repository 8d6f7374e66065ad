/*
 * Handles the outcome of loading an AdMob rewarded ad. In both outcomes it dismisses the optional
 * dialog and reports to the RewardedAdCallback. On success it attaches server-side verification
 * data from ADMobOptions, a full-screen callback and a revenue listener, then shows the ad at once
 * on the given activity, and an earned reward triggers onRewardedAdReward.
 */
package com.rennono.gamekit.support

import android.app.Activity
import android.app.Dialog
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.RewardedAdCallback
import com.rennono.gamekit.entities.ADMobOptions
import com.rennono.gamekit.logging.mdebug

class RewardedAdLoadListener(
    private val dialog: Dialog?,
    private val callback: RewardedAdCallback,
    private val options: ADMobOptions,
    private val activity: Activity,
) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        dialog?.dismiss()
        callback.onRewardedAdFailed(adError.message)
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        dialog?.dismiss()
        callback.onRewardedAdLoaded()
        // The user id and custom reward string travel with the server-side verification so that
        // the reward notification can identify the player and what was granted.
        val serverSideVerification =
            ServerSideVerificationOptions.Builder()
                .setUserId(options.userId)
                .setCustomData(options.customRewardString)
                .build()

        // These are set before show() so that the first impression and its paid event are already
        // covered.
        rewardedAd.fullScreenContentCallback = RewardedFullScreenCallback(callback)
        rewardedAd.serverSideVerificationOptions = serverSideVerification
        // valueMicros is in millionths of the currency unit, so 25000 means 0.025 of currencyCode.
        // The raw micros value is handed to the tracking kit.
        rewardedAd.setOnPaidEventListener {
            val msg = String.format(
                "Paid event of value %d microcents in currency %s of precision %s%n occurred for ad unit %s from ad network %s.",
                it.valueMicros,
                it.currencyCode,
                it.precisionType,
                rewardedAd.adUnitId,
                rewardedAd.responseInfo.mediationAdapterClassName
            )
            mdebug(msg)

            GameKitBridge.baseGameKit?.trackingKit?.logAdMobRevenue(it.currencyCode, it.valueMicros)
        }
        // This lambda is the earned-reward listener and fires only when the user meets the reward
        // condition. Full-screen open and close events go through RewardedFullScreenCallback
        // instead.
        rewardedAd.show(activity) {
            callback.onRewardedAdReward()
        }
    }
}
