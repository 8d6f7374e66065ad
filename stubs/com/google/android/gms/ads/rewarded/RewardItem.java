/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardItem), which no registry here serves.
 * The reward a user earned; never handed out here.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
