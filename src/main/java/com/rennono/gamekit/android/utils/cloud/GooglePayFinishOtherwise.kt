package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * Passes a failure on to the finish promise.
 */
internal class GooglePayFinishOtherwise(private val promise: Promise<Boolean>) : (PromiseInterface<Unit>, Throwable) -> Unit {
    /**
     * The error is passed on unchanged; the source promise is not used.
     */
    override fun invoke(source: PromiseInterface<Unit>, error: Throwable) {
        promise.reject(error)
    }
}
