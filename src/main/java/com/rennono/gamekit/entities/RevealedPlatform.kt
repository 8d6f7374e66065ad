package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Account kinds a player can hold; platform is the lowercase key used in drawables, tracking and
 * SocialPlatform lookups. The ordinal travels in intents, so append new entries at the end.
 */
@Serializable
enum class RevealedPlatform(val platform: String) {
    DEVICE("device"),
    EMAIL("email"),
    PHONE("phone"),
    APPLE("apple"),
    GAME_CENTER("gamecenter"),
    FACEBOOK("facebook"),
    GOOGLE("google"),
    VK("vk"),
    LINE("line"),
    TWITTER("twitter"),
    QOOAPP("qooapp"),
    TIKTOK("tiktok")
}
