package com.rennono.gamekit.tracking

import com.rennono.gamekit.GameKitEngineInterface
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.manager.ServiceManager
import com.rennono.gamekit.mp.getMillisTimestamp

/**
 * Core tracking facade. An event goes to every channel whose bit is set in consumer: the SDK's
 * own data server (mdata), Firebase, Facebook, AppsFlyer and Adjust. The common parameters set by
 * the game are added to every event.
 */
class TrackingKit(private val engine: GameKitEngineInterface) {
    companion object {
        const val MDATA = 1
        const val FIREBASE = 2
        const val FACEBOOK = 4
        const val APPSFLYER = 8
        const val ADJUST = 16

        /** How often stored mdata and Adjust events are sent, and online time is recorded. */
        const val FLUSH_PERIOD_MILLIS = 30_000L
    }

    val commonParams = EventParamCollection(this)
    val sdkTrackingHelper = SdkTrackingHelper(this)
    val roleUpdateEventListener = RoleUpdateEventListener(this)
    val onlineEventListener = OnlineEventListener()

    private var started = false

    /** Starts the periodic sending of stored events and the online-time recording, once. */
    fun start() {
        if (started) return
        started = true
        engine.getTimer().schedule(FLUSH_PERIOD_MILLIS) {
            sdkTrackingHelper.doRecording()
            sdkTrackingHelper.doEventConsumer()
        }
    }

    /** Notes a call of the game-facing API; only a sandbox build reports it. */
    fun logSandboxEvent(eventName: String, params: Map<String, Any?>?) {
        if (!Globals.isSandBox) return
        mdebug("[sandbox] $eventName $params")
        logEvent("sandbox_$eventName", params, MDATA)
    }

    @JvmOverloads
    fun logEvent(eventName: String, params: Map<String, Any?>?, consumer: Int = MDATA) {
        val merged = LinkedHashMap<String, Any>(commonParams.all)
        params?.forEach { (k, v) -> if (v != null) merged[k] = v }
        mdebug("[TrackingKit] $eventName consumer=$consumer $merged")
        if (consumer and MDATA != 0) ServiceManager.mdataService.submitEvent(createMdataEvent(eventName, merged))
        if (consumer and FIREBASE != 0) engine.firebaseLogEvent(eventName, merged)
        if (consumer and FACEBOOK != 0) engine.facebookLogEvent(eventName, merged)
        if (consumer and APPSFLYER != 0) engine.appsFlyerLogEvent(eventName, merged)
        if (consumer and ADJUST != 0) ServiceManager.adjustService.saveEvent(eventName, merged)
    }

    /** Reports the install attribution the package settings hold. */
    fun logChannel() {
        val keys = listOf("media_source", "campaign", "adgroup", "adset", "af_status")
        logEvent(TrackingEventName.SDK_UPDATE_CHANNEL, keys.associateWith { Globals.packageSetting[it] }, MDATA)
    }

    fun logException(feature: GameKitFeatureName, stackTrace: String) {
        logEvent(TrackingEventName.SDK_CATCH_EXCEPTION, mapOf("feature" to feature.name, "stack_trace" to stackTrace), MDATA)
    }

    /** Ad revenue from a paid ad event; valueMicros is in millionths of the currency. */
    fun logAdMobRevenue(currencyCode: String, valueMicros: Long) {
        val value = valueMicros / 1_000_000.0
        logEvent(TrackingEventName.ADMOB_REVENUE + currencyCode, mapOf("currency" to currencyCode, "value" to value), MDATA or FIREBASE)
    }

    fun createMdataEvent(name: String, params: Map<String, Any>): MDataEvent = MDataEvent(name, params)

    /**
     * Online time: each recording adds the time since the previous one, unless the app was in
     * the background, and reports it.
     */
    inner class OnlineEventListener {
        private var last = getMillisTimestamp()

        fun doRecording() {
            val now = getMillisTimestamp()
            val elapsed = now - last
            last = now
            if (!engine.isEnterBack()) {
                logEvent("sdk_online", mapOf("duration_ms" to elapsed), MDATA)
            }
        }
    }
}
