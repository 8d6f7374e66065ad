package com.rennono.gamekit.android.converjava

import com.rennono.gamekit.BackgroundEvents

/**
 * Java-side holder of the kit's background event channels.
 */
class BackgroundEventsProxy(private val backgroundEvents: BackgroundEvents)
