package com.rennono.gamekit.android.utils

/**
 * The host implements this to follow one rewarded ad from loading to reward and close.
 */
interface RewardedAdCallback {

    /**
     * Called to notify that the ad has finished loading.
     */
    fun onRewardedAdLoaded()

    /**
     * Called to notify that the ad has failed to load.
     */
    fun onRewardedAdFailed(errorMessage: String)

    /**
     * Called to notify that the ad is being displayed.
     */
    fun onRewardedAdOpened()

    /**
     * Called to notify that the ad has been closed.
     */
    fun onRewardedAdClosed()


    /**
     * Called to notify that a reward should be issued for an ad view.
     */
    fun onRewardedAdReward()
}
