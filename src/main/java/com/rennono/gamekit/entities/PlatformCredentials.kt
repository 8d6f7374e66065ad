/*
 * Models login credentials as a sealed hierarchy whose base fields are mostly @Transient, so
 * kotlinx.serialization writes only the two reCAPTCHA properties from this class, under snake_case
 * names. The companion registers twelve subclasses in a polymorphic SerializersModule, which a
 * Json instance needs in order to encode or decode a PlatformCredentials by its concrete type.
 * translateJson then rewrites camelCase field names to snake_case in an already-encoded string.
 */
package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.modules.SerializersModule

@Serializable
sealed class PlatformCredentials {
    /**
     * Transient fields are skipped when encoding and keep their empty default after decoding;
     * being open, each may be overridden in a subclass.
     */
    @Transient
    open var token: String = ""
    @Transient
    open var phone: String = ""
    @Transient
    open var email: String = ""
    @Transient
    open var secret:String = ""
    @Transient
    open var password: String = ""
    @Transient
    open var verificationCode: String = ""
    @Transient
    open var publicKeyUrl: String = ""
    @Transient
    open var signature: String = ""
    @Transient
    open var timestamp: String = ""
    @Transient
    open var salt:String = ""
    @Transient
    open var idToken:String = ""
    @Transient
    open var platformNickname: String = ""
    /**
     * Unlike the fields above, this one is not open, so subclasses cannot override it.
     */
    @Transient
    var preservedLoginPlatform: String = ""

    /**
     * These two are the only base-class properties written to JSON.
     */
    @SerialName("recaptcha_token")
    var reCaptchaToken:String = ""
    @SerialName("recaptcha_site_key")
    var recaptchaSiteKey:String = ""

    companion object {
        /**
         * Built once, on first access, by lazy.
         */
        val serialModule by lazy {
            SerializersModule {
                polymorphic(PlatformCredentials::class, DeviceVerifiedCredentials::class, DeviceVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, AccessTokenVerifiedCredentials::class, AccessTokenVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, PhonePasswordCredentials::class, PhonePasswordCredentials.serializer())
                polymorphic(PlatformCredentials::class, EmailPasswordCredentials::class, EmailPasswordCredentials.serializer())
                polymorphic(PlatformCredentials::class, AppleVerifiedCredentials::class, AppleVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, PhoneCodeCredentials::class, PhoneCodeCredentials.serializer())
                polymorphic(PlatformCredentials::class, EmailCodeCredentials::class, EmailCodeCredentials.serializer())
                polymorphic(PlatformCredentials::class, GameCenterVerifiedCredentials::class, GameCenterVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, TwitterVerifiedCredentials::class, TwitterVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, RefreshTokenVerifiedCredentials::class, RefreshTokenVerifiedCredentials.serializer())
                polymorphic(PlatformCredentials::class, EmailPasswordAndCodeCredentials::class, EmailPasswordAndCodeCredentials.serializer())
                polymorphic(PlatformCredentials::class, QooappVerifiedCredentials::class, QooappVerifiedCredentials.serializer())
            }
        }

        /**
         * Plain text replacement over the whole string, so a match inside a value is rewritten
         * too; for example {"idToken":"a"} becomes {"id_token":"a"}.
         */
        fun translateJson(originString: String): String {
            return originString.replace("verificationCode", "verification_code")
                .replace("publicKeyUrl", "public_key_url").replace("idToken","id_token")
                .replace("platformNickname","platform_nickname").replace("preservedLoginPlatform","preserved_login_platform")
                .replace("reCaptchaToken","recaptcha_token").replace("recaptchaSiteKey","recaptcha_site_key")
        }
    }
}
