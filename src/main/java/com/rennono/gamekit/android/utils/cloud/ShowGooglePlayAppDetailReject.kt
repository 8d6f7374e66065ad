/*
 * Passes a failure from the outgoing cloud message's promise on to the caller's Boolean promise,
 * keeping the same error.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

internal class ShowGooglePlayAppDetailReject(private val promise: Promise<Boolean>) : (PromiseInterface<Unit>, Throwable) -> Unit {
    override fun invoke(promiseInterface: PromiseInterface<Unit>, error: Throwable) {
        promise.reject(error)
    }
}
