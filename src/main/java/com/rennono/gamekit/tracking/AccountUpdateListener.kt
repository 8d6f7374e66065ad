/*
 * Turns login and connect outcomes into tracking events and resets of cached data. onLoginSuccess
 * logs the login, which also logs a registration when the platform is REGISTRATION. It then resets
 * login-dependent cache data and asks the payment service for packages. onConnectSuccess logs a
 * connect event and then a login with action "connect", and resets connect-dependent data
 * afterwards. In both flows logging runs before the reset. reloadData is public and separate: it
 * triggers fetches of connected platforms, login history and news.
 */
package com.rennono.gamekit.tracking

import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.manager.CacheDataManager
import com.rennono.gamekit.manager.ServiceManager

object AccountUpdateListener {
    /**
     * GameKit 登入成功事件（含註冊登入）
     *
     * - 重置依賴登入的服務相關資料
     * - logLoginEvent
     */
    fun onLoginSuccess(player: Player, platform: Platform?) {
        logLoginEvent(player, platform, "login")
        resetDataOnLoginSuccess()

        // The package request comes after the cache reset, so it runs once login-dependent cached
        // data has been cleared.
        ServiceManager.paymentService.getPackages()
    }

    /**
     * GameKit 綁定成功事件
     *
     * - 重置依賴綁定的服務相關資料
     * - logConnectEvent
     * - logLoginEvent
     */
    fun onConnectSuccess(player: Player, platform: Platform) {
        logConnectEvent(player, platform)
        // The connect is also reported as a login, with action "connect". Because the platform is
        // non-null here, connecting with REGISTRATION would also log a registration.
        logLoginEvent(player, platform, "connect")
        resetDataOnConnectSuccess()
    }

    // 重置依賴登入的服務相關資料
    private fun resetDataOnLoginSuccess() {
        CacheDataManager.resetDataOnLoginSuccess()
    }

    // 重置依賴綁定的服務相關資料
    private fun resetDataOnConnectSuccess() {
        CacheDataManager.resetDataOnConnectSuccess()
    }

    // 重新載入依賴登入或綁定的服務相關資料
    fun reloadData() {
        ServiceManager.let {
            it.accountService.fetchConnectedPlatforms()
            it.loginService.fetchLoginHistory()
            it.noticeService.fetchNews()
        }
    }

    // 登入紀錄（事件通道以位元旗標指定）
    private fun logLoginEvent(player: Player, platform: Platform?, action: String) {
        // A login without a platform reports login_method as an empty string; the player's own
        // platform still fills login_platform.
        val loginMethod = platform?.platform ?: ""
        val dataMap = mutableMapOf<String, String?>(
            "player_id" to player.playerId,
            "udid" to Globals.clientInfo.deviceId,
            "login_platform" to player.platform.platform,
            "login_method" to loginMethod,
            "action" to action,
            "uuid" to player.uuid
        )
        // Boolean toString gives "true" or "false", so the map stays all strings.
        dataMap["is_social_identified"] = player.antiAddiction.isSocialIdentified().toString()

        // The registration events are sent before SDK_LOGIN, so a new user's SDK_NEW_USER precedes
        // the login event in every channel.
        if (platform == Platform.REGISTRATION) {
            logRegistration(player)
        }

        // The flags are OR-ed, so this single call reaches three channels with the same map.
        Globals.trackingKit.logEvent(
            TrackingEventName.SDK_LOGIN,
            dataMap,
            TrackingKit.MDATA or TrackingKit.FIREBASE or TrackingKit.ADJUST
        )
        // AppsFlyer gets its own smaller map with only player and device id.
        val afMap = mapOf<String, String?>(
            "player_id" to player.playerId,
            "udid" to Globals.clientInfo.deviceId
        )
        Globals.trackingKit.logEvent(TrackingEventName.AF_EVENT_LOGIN, afMap, TrackingKit.APPSFLYER)
    }

    // 綁定紀錄
    private fun logConnectEvent(player: Player, platform: Platform) {
        // platform_user_data is always sent as an empty string.
        val map = mapOf<String, String?>(
            "platform" to player.platform.platform,
            "login_method" to platform.platform,
            "platform_uuid" to player.uuid,
            "platform_user_data" to ""
        )
        Globals.trackingKit.logEvent(TrackingEventName.SDK_CONNECT, map, TrackingKit.MDATA)
    }

    // 註冊紀錄
    private fun logRegistration(player: Player) {
        val dataMap = mapOf<String, String?>(
            "login_platform" to player.platform.platform,
            "username" to player.email,
            "uuid" to player.uuid
        )
        Globals.trackingKit.logEvent(TrackingEventName.SDK_NEW_USER, dataMap, TrackingKit.MDATA or TrackingKit.ADJUST)

        val afMap = mapOf<String, String?>(
            "af_registration_method" to "email",
            "player_id" to player.playerId,
            "udid" to Globals.clientInfo.deviceId
        )
        Globals.trackingKit.logEvent(TrackingEventName.AF_EVENT_REGISTRATION, afMap, TrackingKit.APPSFLYER)

        // The GA copy adds the shared device and player fields and goes to Firebase only.
        GAAnalytics.INSTANCE.logEvent(TrackingEventName.SDK_NEW_USER)
    }
}
