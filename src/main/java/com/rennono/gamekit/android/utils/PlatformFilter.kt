package com.rennono.gamekit.android.utils

import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.utils.PlatformUtil

/**
 * Decides whether a platform is offered on this device: the remote config must allow it and the
 * app must carry what its login needs (the optional LINE/Qooapp modules, the VK and Twitter keys).
 */
object PlatformFilter {
    fun filter(platform: RevealedPlatform): Boolean {
        if (!PlatformUtil.support(platform)) {
            return false
        }
        return when (platform) {
            RevealedPlatform.LINE -> ClazzUtil.checkClazz("com.rennono.gamekit.android.activity.GameKitLoginByLine")
            RevealedPlatform.QOOAPP -> ClazzUtil.checkClazz("com.rennono.gamekit.support.GameKitLoginByQooapp")
            // Same rule as the VK setup in GamekitLifeMonitor: empty, "0" and "1" mean unset.
            RevealedPlatform.VK -> PackageSettings.get("vk_app_id").let { it.isNotEmpty() && it != "0" && it != "1" }
            RevealedPlatform.TWITTER -> PackageSettings.get("twitter_consumer_key").isNotEmpty()
            else -> true
        }
    }
}
