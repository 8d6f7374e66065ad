/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.OnUserEarnedRewardListener), which no registry here serves.
 * Called when the user earns a reward; never called here.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
