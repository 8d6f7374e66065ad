/*
 * Failure callback that ends the suspended device-info wait in loadMicroDeviceInfoAsync with an
 * exception.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.utils.PromiseInterface

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resumeWithException

internal class MicroDeviceInfoAsyncReject(
    private val continuation: CancellableContinuation<MicroDeviceInfo?>,
) : (PromiseInterface<Unit>, Throwable) -> Unit {

    override fun invoke(promiseInterface: PromiseInterface<Unit>, throwable: Throwable) {
        // 如果协程还活跃（未被取消），返回错误
        if (continuation.isActive) {
            // The received throwable is not passed on; the caller sees only this generic message.
            // The isActive check skips a continuation that was cancelled or already resumed.
            continuation.resumeWithException(Exception("Error getting micro device info"))
        }
    }
}
