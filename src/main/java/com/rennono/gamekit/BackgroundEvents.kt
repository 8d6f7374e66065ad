/*
 * Groups one EventHub per kind of event the SDK reports without a caller's promise. BaseGameKit
 * holds a single instance in backgroundEvents, so a game subscribes to the hub for the event kind
 * it wants.
 */
package com.rennono.gamekit

import com.rennono.gamekit.events.AppsflyerAttributionEvent
import com.rennono.gamekit.events.EventHub
import com.rennono.gamekit.events.PlaybackFinishedEvent
import com.rennono.gamekit.events.PlaybackStartedEvent
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.events.ShareFinishedEvent

/**
 * Events the SDK reports to the game outside any call's promise.
 */
class BackgroundEvents {
    val appsflyerAttribution = EventHub<AppsflyerAttributionEvent>()
    val playerConnected = EventHub<PlayerConnectedEvent>()
    val shareFinished = EventHub<ShareFinishedEvent>()
    val playbackStarted = EventHub<PlaybackStartedEvent>()
    val playbackFinished = EventHub<PlaybackFinishedEvent>()
}
