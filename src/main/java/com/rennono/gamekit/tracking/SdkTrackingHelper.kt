/*
 * Sends SDK events on to TrackingKit and batches stored event logs for upload. Through logEvent,
 * eleven initialization-phase names go to sdkInitTrack, and all other names go straight to
 * trackingKit.logEvent. sdkInitTrack stamps each phase in sdkInitQueue and adds timing parameters
 * before sending to mdata and Firebase, and to AppsFlyer or Adjust for some phases. Timings rely
 * on call order, because a phase only measures from an earlier phase that has already been
 * stamped. doEventConsumer reads keys from the engine's event log storage and hands one mdata
 * batch and one Adjust batch to their services.
 */
package com.rennono.gamekit.tracking

import com.rennono.gamekit.eventLogStorage
import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.manager.ServiceManager
import com.rennono.gamekit.mp.getMillisTimestamp

class SdkTrackingHelper(private val trackingKit: TrackingKit) {

    /**
     * The from_origin baseline, taken once when the helper is built.
     */
    private val sdkStartTime = getMillisTimestamp()
    /**
     * Latest timestamp per initialization event name; a repeated name overwrites its entry, so
     * later phases measure from its most recent occurrence.
     */
    private val sdkInitQueue = mutableMapOf<String, Long>()

    fun logEvent(eventName: String, params: Map<String, Any>? = null) {
        when (eventName) {
            TrackingEventName.SDK_CONFIG_FAILED,
            TrackingEventName.SDK_FETCH_CONFIG_RETRIEVED,
            TrackingEventName.SDK_INIT_DONE,
            TrackingEventName.SDK_INITIALIZE_DONE,
            TrackingEventName.SDK_INITIALIZE_FAILED,
            TrackingEventName.SDK_SILENT_LOGGED_IN,
            TrackingEventName.SDK_SKIP_SILENT_LOGIN,
            TrackingEventName.SDK_FETCH_CONFIG_STARTED,
            TrackingEventName.SDK_INITIALIZE_STARTED,
            TrackingEventName.SDK_CONFIG_RETRY,
            TrackingEventName.SDK_SILENT_LOGIN_FAILED -> sdkInitTrack(eventName, params)
            else -> {
                trackingKit.logEvent(eventName, params)
            }
        }
    }

    fun doRecording() {
        trackingKit.onlineEventListener.doRecording()
    }

    fun doEventConsumer() {
        // Takes at most one batch of stored mdata events and up to 30 adjust keys per run.
        val mdataIds = mutableListOf<String>()
        val adjustIds = mutableListOf<String>()
        var mdataPayload = "["
        // With no game engine the chain yields null and nothing is read.
        Globals.gameEngine?.eventLogStorage?.allKeys()?.forEach {
            if (it.startsWith("mdata_event_log_") && mdataIds.size < Globals.mdataBatchPostSize) {
                val event = Globals.gameEngine!!.eventLogStorage.get(it)
                // A record is only accepted if it is non-empty and wrapped in braces; any other
                // mdata record is deleted from storage.
                if (event.isNotEmpty() && event.startsWith("{") && event.endsWith("}")) {
                    // Builds a JSON array by hand: records "{a}" and "{b}" give "[{a},{b}," here,
                    // which the trim below turns into "[{a},{b}]".
                    mdataPayload += MDataEvent.computeTimeShift(event) + ","
                    mdataIds.add(it)
                } else {
                    // receive an invalid event, delete it.
                    Globals.gameEngine!!.eventLogStorage.remove(it)
                }
            }
            // Only the Adjust keys are collected here; their stored values are not read.
            if (it.startsWith("adjust_event_log_") && adjustIds.size < 30) {
                adjustIds.add(it)
            }
            if (mdataIds.size == Globals.mdataBatchPostSize || adjustIds.size == 30) {
                return@forEach
            }
        }
        mdataPayload = mdataPayload.trimEnd(',') + "]"
        if (mdataIds.size > 0) {
            // Passes the payload together with the storage keys it was built from; an empty batch
            // is never sent.
            ServiceManager.mdataService.startEventLogConsumer(Pair(mdataPayload, mdataIds))
        }
        if (adjustIds.size > 0) {
            ServiceManager.adjustService.startEventLogConsumer(adjustIds)
        }
    }

    private fun sdkInitTrack(eventName: String, params: Map<String, Any>? = null) {
        val now = getMillisTimestamp()
        // The stamp is stored before the switch below, so a phase never measures from itself
        // unless it is its own predecessor.
        sdkInitQueue[eventName] = now

        val fromOrigin = now - sdkStartTime
        val fromPrev = when(eventName) {
            TrackingEventName.SDK_INITIALIZE_DONE, TrackingEventName.SDK_INITIALIZE_FAILED -> {
                // A successful silent login is preferred, then a skipped one, then a failed one;
                // if none was stamped, prev is now and from_prev is 0.
                val prev = sdkInitQueue[TrackingEventName.SDK_SILENT_LOGGED_IN]
                    ?: sdkInitQueue[TrackingEventName.SDK_SKIP_SILENT_LOGIN]
                    ?: sdkInitQueue[TrackingEventName.SDK_SILENT_LOGIN_FAILED]
                    ?: now
                // Finishing initialization also sends an extra event to AppsFlyer.
                trackingKit.logEvent(eventName, mapOf("from_origin" to fromOrigin, "from_prev" to now - prev), TrackingKit.APPSFLYER)
                now - prev
            }
            TrackingEventName.SDK_SILENT_LOGGED_IN,
            TrackingEventName.SDK_SKIP_SILENT_LOGIN,
            TrackingEventName.SDK_SILENT_LOGIN_FAILED -> {
                // Example: config retrieved at 1200 ms and silent login at 1500 ms gives from_prev
                // 300.
                val prev = sdkInitQueue[TrackingEventName.SDK_FETCH_CONFIG_RETRIEVED] ?: now
                now - prev
            }
            TrackingEventName.SDK_FETCH_CONFIG_RETRIEVED,
            TrackingEventName.SDK_CONFIG_RETRY,
            TrackingEventName.SDK_CONFIG_FAILED -> {
                // Retries and failures both measure from the fetch start, not from an earlier
                // retry.
                val prev = sdkInitQueue[TrackingEventName.SDK_FETCH_CONFIG_STARTED] ?: now
                now - prev
            }
            TrackingEventName.SDK_FETCH_CONFIG_STARTED -> {
                val prev = sdkInitQueue[TrackingEventName.SDK_INITIALIZE_STARTED] ?: now
                now - prev
            }
            TrackingEventName.SDK_INIT_DONE -> {
                // Measures the whole initialization span from its start, not from the preceding
                // phase.
                val prev = sdkInitQueue[TrackingEventName.SDK_INITIALIZE_STARTED] ?: now
                now - prev
            }
            TrackingEventName.SDK_INITIALIZE_STARTED -> {
                // The first phase has no predecessor, so from_prev equals from_origin.
                fromOrigin
            }
            else -> 0L
        }

        val newParams = mutableMapOf<String, Any>()
        newParams["from_origin"] = fromOrigin
        newParams["from_prev"] = fromPrev
        if (params != null) {
            // Caller parameters are copied last, so a caller key named from_origin or from_prev
            // replaces the computed value.
            params.forEach { newParams[it.key] = it.value }
        }
        val mdataService = ServiceManager.mdataService
        val event = trackingKit.createMdataEvent(eventName, newParams)
        // These events are keyed by the deviceId package setting, not by a role ID.
        event.uuid = Globals.packageSetting["deviceId"]
        mdataService.submitEvent(event)
        // Firebase receives the same parameters as mdata.
        trackingKit.logEvent(eventName, newParams, TrackingKit.FIREBASE)

        if (eventName == TrackingEventName.SDK_INIT_DONE) {
            // Adds udid after the Firebase event, so only the Adjust copy carries it.
            newParams["udid"] = Globals.clientInfo.deviceId
            trackingKit.logEvent(eventName, newParams, TrackingKit.ADJUST)
        }
    }

}
