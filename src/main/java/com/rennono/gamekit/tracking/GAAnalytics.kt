/*
 * Sends analytics events to Firebase through Globals.trackingKit, each carrying a base set of
 * game, player, device, language and SDK fields. The helper methods build small maps of optional
 * fields and all pass them to logEvent. logEvent copies the base fields, then overlays the
 * caller's keys, so a caller key with a base name replaces the base value. Callers reach it
 * through INSTANCE.
 */
package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.SdkReleaseInfo
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.mp.platform
import com.rennono.gamekit.payment.entities.PaymentPackage

internal class GAAnalytics {
    companion object {
        val INSTANCE = GAAnalytics()
    }

    /**
     * This map is built anew for each event, so it carries the current player id, language and
     * settings.
     */
    private val baseParams: Map<String, String> get() = mapOf(
        "game_code" to Globals.clientInfo.gameCode,
        "player_id" to Globals.currentPlayerId,
        "device_id" to Globals.clientInfo.deviceId,
        "version" to Globals.clientInfo.clientVersion,
        "os" to platform.value,
        "browser" to "",
        "screen" to Globals.packageSetting["screen"],
        "manufacturer" to Globals.packageSetting["manufacturer"],
        "lang" to Globals.currentLanguage.lang,
        "device_model" to Globals.clientInfo.deviceModel,
        "sdk_version" to SdkReleaseInfo.version,
    )

    internal fun logInit() {
        logEvent(TrackingEventName.SDK_INIT_DONE)
    }

    /**
     * Positions are sent only when both are given; (1.0, 2.0) to (3.0, 4.0) gives "1.0,2.0" and
     * "3.0,4.0". If either is null, only base fields go out.
     */
    fun logFAB(eventName: String, original: Position? = null, target: Position? = null) {
        logEvent(eventName,
            if (original != null && target != null) {
                mapOf("original_position" to "${original.x},${original.y}", "target_position" to "${target.x},${target.y}")
            }
            else {
                null
            }
        )
    }

    /**
     * Each optional field is added on its own, so the event can carry either, both or neither.
     */
    fun logShare(eventName: String, trigger: String? = null, platform: SocialPlatform? = null) {
        logEvent(eventName, mutableMapOf<String, String>().also{
            if(null != trigger) it["trigger_platform"] = trigger
            if(null != platform) it["share_platform"] = platform.platform
        })
    }

    /**
     * The pay result is recorded only together with a package; a result without a package is
     * ignored.
     */
    internal fun logPay(eventName: String, paymentPackage: PaymentPackage? = null, result: String? = null) {
        logEvent(eventName,
            mutableMapOf<String, String>().also{
                if(null != paymentPackage){
                    it["Channel"] = paymentPackage.channel.code
                    it["package"] = paymentPackage.productId
                    if (null != result) it["pay_result"] = result
                }
            }
        )
    }

    /**
     * The recommended login method is added only when a platform is given, and it is "" when no
     * remote config or recommendation exists.
     */
    fun logDialog(eventName: String, platform: String? = null) {
        logEvent(eventName,
            mutableMapOf<String, String>().also{
                if(null != platform) {
                    it["platform"] = platform
                    it["recommend_login_method"] = Globals.remoteGameConfig?.recommendLoginPlatform?.platform ?: ""
                }
            }
        )
    }

    fun logEvent(eventName: String, params: Map<String, String?>? = null) {
        val trackingParams: MutableMap<String, String> = baseParams.toMutableMap()

        // A null value from the caller becomes an empty string, e.g. {"a" to null} sends "a" as
        // "".
        params?.let {
            for (key in params.keys)
                trackingParams[key] = params[key] ?: ""
        }

        // 事件通道以位元旗標指定
        Globals.trackingKit.logEvent(eventName, trackingParams, TrackingKit.FIREBASE)
    }

    data class Position(val x: Float, val y: Float)
}
