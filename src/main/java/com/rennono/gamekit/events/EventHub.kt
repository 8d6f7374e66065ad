package com.rennono.gamekit.events

import java.util.concurrent.CopyOnWriteArrayList

/**
 * One event channel: notify hands the event to every listener, in the order they were added, on
 * the notifying thread.
 */
class EventHub<T> {
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    fun listen(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun notify(event: T) {
        listeners.forEach { it(event) }
    }
}
