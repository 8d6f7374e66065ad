/*
 * Decides which sign-in platforms the game offers, based on the remote game config and the running
 * platform. getSupportRevealedPlatforms asks support about each platform in a fixed order and
 * builds one list from the answers. The three public getters filter that list: getAllPlatforms
 * returns it whole, getLoginPlatforms drops DEVICE, and getThirdPartyPlatforms also drops EMAIL
 * and PHONE. DEVICE is always supported, while every other platform is unsupported until
 * Globals.remoteGameConfig is set.
 */
package com.rennono.gamekit.utils

import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.mp.RunningPlatform
import com.rennono.gamekit.mp.getPlatform

object PlatformUtil {
    fun getAllPlatforms(): Array<RevealedPlatform> {
        return getSupportRevealedPlatforms()
    }

    fun getThirdPartyPlatforms(): Array<RevealedPlatform> {
        val supportPlatforms = getSupportRevealedPlatforms()
        // Filtering keeps the fixed order of the support list, so [DEVICE, EMAIL, GOOGLE] becomes
        // [GOOGLE].
        return supportPlatforms.filter {
            it != RevealedPlatform.EMAIL &&
            it != RevealedPlatform.PHONE &&
            it != RevealedPlatform.DEVICE
        }.toTypedArray()
    }

    fun getLoginPlatforms(): Array<RevealedPlatform> {
        val supportPlatforms = getSupportRevealedPlatforms()
        return supportPlatforms.filter { it != RevealedPlatform.DEVICE }.toTypedArray()
    }

    private fun getSupportRevealedPlatforms(): Array<RevealedPlatform> {
        val platforms = arrayListOf<RevealedPlatform>()
        // 以下順序很重要, 不可以任意調整
        if (support(RevealedPlatform.DEVICE))
            platforms.add(RevealedPlatform.DEVICE)
        if (support(RevealedPlatform.EMAIL))
            platforms.add(RevealedPlatform.EMAIL)
        if (support(RevealedPlatform.PHONE))
            platforms.add(RevealedPlatform.PHONE)
        if (support(RevealedPlatform.APPLE))
            platforms.add(RevealedPlatform.APPLE)
        if (support(RevealedPlatform.GAME_CENTER))
            platforms.add(RevealedPlatform.GAME_CENTER)
        if (support(RevealedPlatform.FACEBOOK))
            platforms.add(RevealedPlatform.FACEBOOK)
        if (support(RevealedPlatform.GOOGLE))
            platforms.add(RevealedPlatform.GOOGLE)
        if (support(RevealedPlatform.VK))
            platforms.add(RevealedPlatform.VK)
        if (support(RevealedPlatform.LINE))
            platforms.add(RevealedPlatform.LINE)
        if (support(RevealedPlatform.TWITTER))
            platforms.add(RevealedPlatform.TWITTER)
        if (support(RevealedPlatform.QOOAPP))
            platforms.add(RevealedPlatform.QOOAPP)
        return platforms.toTypedArray()
    }

    fun support(platform: RevealedPlatform): Boolean {
        // DEVICE is answered before the config check, so it stays supported even when
        // remoteGameConfig is null.
        if (platform == RevealedPlatform.DEVICE)
            return true
        if (Globals.remoteGameConfig != null)
            return when (platform) {
                // Each flag is read through !!, so a null flag throws instead of counting as
                // false.
                RevealedPlatform.EMAIL -> Globals.remoteGameConfig?.emailAllowed!!
                RevealedPlatform.PHONE -> Globals.remoteGameConfig?.mobileAllowed!!
                RevealedPlatform.APPLE -> when {
                    // APPLE also needs appleCanAuth; because && short-circuits, appleAllowed is
                    // read only when appleCanAuth returns true.
                    appleCanAuth() && Globals.remoteGameConfig?.appleAllowed!! -> true
                    else -> false
                }
                RevealedPlatform.GAME_CENTER -> when {
                    // GAME_CENTER requires a non-JVM platform, while GOOGLE and QOOAPP require
                    // JVM, so no single platform can enable both groups.
                    getPlatform() != RunningPlatform.JVM && Globals.remoteGameConfig?.gamecenterAllowed!! -> true
                    else -> false
                }
                RevealedPlatform.GOOGLE -> when {
                    getPlatform() == RunningPlatform.JVM && Globals.remoteGameConfig?.googleAllowed!! -> true
                    else -> false
                }
                RevealedPlatform.QOOAPP -> when {
                    getPlatform() == RunningPlatform.JVM && Globals.remoteGameConfig?.qooappAllowed!! -> true
                    else -> false
                }
                RevealedPlatform.FACEBOOK -> Globals.remoteGameConfig?.facebookAllowed!!
                RevealedPlatform.LINE -> Globals.remoteGameConfig?.lineAllowed!!
                RevealedPlatform.VK -> Globals.remoteGameConfig?.vkAllowed!!
                RevealedPlatform.TWITTER -> Globals.remoteGameConfig?.twitterAllowed!!
                else -> false
            }
        else
            return false
    }

    private fun appleCanAuth(): Boolean {
        // The osVersion key must exist, and its first dot-separated part must parse as an integer,
        // or this throws; "13.4" gives 13, which passes the check. The split runs before the
        // platform test, so this holds on JVM too.
        val osVersion = Globals.packageSetting["osVersion"]!!.split(".")
        return (getPlatform() != RunningPlatform.JVM && osVersion.first().toInt() >= 13)
    }
}
