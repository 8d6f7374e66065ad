package com.rennono.gamekit.events

import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.SocialPlatform

/**
 * AppsFlyer's attribution data of the install or deep link, as AppsFlyer reported it.
 */
class AppsflyerAttributionEvent(val data: MutableMap<String, String>?)

/**
 * The player after a new account kind was linked to them.
 */
class PlayerConnectedEvent(val player: Player)

class ShareFinishedEvent(val platform: SocialPlatform, val success: Boolean)

/**
 * hasSound is true when the playback plays sound, so the game may mute its own.
 */
class PlaybackStartedEvent(val hasSound: Boolean)

class PlaybackFinishedEvent
