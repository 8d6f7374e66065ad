/*
 * Failure callback that forwards any error to the wrapped `GoogleProductResult` promise and
 * ignores the promise it is attached to.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GoogleProductResult
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

internal class GoogleProductsRejected(
    private val promise: Promise<GoogleProductResult>
) : (PromiseInterface<Unit>, Throwable) -> Unit {
    override fun invoke(promiseInterface: PromiseInterface<Unit>, e: Throwable) {
        promise.reject(e)
    }
}
