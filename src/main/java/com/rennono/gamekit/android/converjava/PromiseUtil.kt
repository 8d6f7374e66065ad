package com.rennono.gamekit.android.converjava

import com.rennono.gamekit.utils.PromiseInterface

object PromiseUtil {
    /**
     * Hands the promise's outcome to the Java callback: onSuccess or onFailure, then eventually,
     * on the thread that settles the promise.
     */
    fun <T> convertCallback(promise: PromiseInterface<T>, callback: OasisCallback<T>) {
        promise.then { result -> callback.onSuccess(result) }
        promise.otherwise { throwable -> callback.onFailure(throwable) }
        promise.eventually { callback.eventually() }
    }
}
