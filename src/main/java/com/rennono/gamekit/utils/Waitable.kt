package com.rennono.gamekit.utils

/**
 * Handle on background work. The base has nothing left to wait for, so its await returns at once;
 * subclasses block in await until their work has finished.
 */
open class Waitable {
    open fun await() {
    }
}
