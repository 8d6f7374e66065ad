package com.rennono.gamekit.entities

/**
 * Targets of the bind screen; ALL opens the general screen. The ordinal travels in intents.
 */
enum class ConnectPlatform(val platform: String) {
    ALL("all"),
    FACEBOOK(RevealedPlatform.FACEBOOK.platform),
    GOOGLE(RevealedPlatform.GOOGLE.platform),
    LINE(RevealedPlatform.LINE.platform),
    VK(RevealedPlatform.VK.platform),
    TWITTER(RevealedPlatform.TWITTER.platform),
    EMAIL(RevealedPlatform.EMAIL.platform),
    PHONE(RevealedPlatform.PHONE.platform),
    QOOAPP(RevealedPlatform.QOOAPP.platform)
}
