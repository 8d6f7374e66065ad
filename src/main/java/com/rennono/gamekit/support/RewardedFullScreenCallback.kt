/*
 * Forwards each of the three ad display events to the matching RewardedAdCallback method.
 */
package com.rennono.gamekit.support

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.rennono.gamekit.android.utils.RewardedAdCallback

/**
 * Passes the showing of a rewarded ad on to the host's callback.
 */
class RewardedFullScreenCallback(private val callback: RewardedAdCallback) : FullScreenContentCallback() {
    override fun onAdShowedFullScreenContent() {
        callback.onRewardedAdOpened()
    }

    override fun onAdDismissedFullScreenContent() {
        callback.onRewardedAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Only the error's message text reaches the host.
        callback.onRewardedAdFailed(adError.message)
    }
}
