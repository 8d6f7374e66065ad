/*
 * Lists social platforms with their string values and resolves one from a string, else returning a
 * caller-given default.
 */
package com.rennono.gamekit.entities

import java.util.Locale

import kotlinx.serialization.Serializable

@Serializable
enum class  SocialPlatform(val platform:String){
    FACEBOOK(RevealedPlatform.FACEBOOK.platform),
    INSTAGRAM("Instagram"),
    LINE(RevealedPlatform.LINE.platform),
    VK(RevealedPlatform.VK.platform),
    TWITTER(RevealedPlatform.TWITTER.platform),
    TIKTOK(RevealedPlatform.TIKTOK.platform);

    companion object {
        fun hasValue(needle:String): Boolean {
            // Empty input is false; otherwise the lowercased needle must equal some platform value
            // exactly.
            return if (needle.isEmpty()) false
                else SocialPlatform.values().any{ it.platform == needle.lowercase(Locale.ROOT) }
        }

        fun getEnumByValue( needle:String ,default:SocialPlatform):SocialPlatform{
           // Resolves by constant name; enumValueOf throws if the uppercased needle names no
           // constant.
           return if (hasValue(needle)) enumValueOf<SocialPlatform>(needle.uppercase(Locale.ROOT))
               else default
        }

    }
}
