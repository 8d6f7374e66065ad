/*
 * Failure callback for the device-info request. It forwards the error unchanged to the promise
 * returned by MicroDeviceInfoRequest and ignores the promiseInterface argument.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

internal class MicroDeviceInfoOtherwise(private val promise: Promise<MicroDeviceInfo>) :
    (PromiseInterface<Unit>, Throwable) -> Unit {
    override fun invoke(promiseInterface: PromiseInterface<Unit>, throwable: Throwable) {
        promise.reject(throwable)
    }
}
