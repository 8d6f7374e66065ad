/*
 * Logs an error when the device-info coroutine is cancelled; a missing cause prints as "null".
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.logging.merror

internal object MicroDeviceInfoAsyncCancel : (Throwable?) -> Unit {

    override fun invoke(throwable: Throwable?) {
        merror("getMicroDeviceInfoAsync cancelled: ${throwable?.message}")
    }
}
