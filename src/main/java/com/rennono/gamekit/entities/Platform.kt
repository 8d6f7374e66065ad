package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Login methods; platform is the key sent to the server and to tracking as login_method.
 */
@Serializable
enum class Platform(val platform: String) {
    DEVICE("device"),
    APPLE("apple"),
    GAME_CENTER("gamecenter"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    VK("vk"),
    LINE("line"),
    TWITTER("twitter"),
    QOOAPP("qooapp"),
    TIKTOK("tiktok"),
    PASSWORD("password"),
    VERIFICATION_CODE("verification_code"),
    REGISTRATION("registration");

    companion object {
        /**
         * Email and phone accounts log in with a password; every other account kind logs in
         * through the method of the same name.
         */
        fun getEnumFromRevealedPlatform(platform: RevealedPlatform): Platform = when (platform) {
            RevealedPlatform.EMAIL, RevealedPlatform.PHONE -> PASSWORD
            else -> valueOf(platform.name)
        }
    }
}
