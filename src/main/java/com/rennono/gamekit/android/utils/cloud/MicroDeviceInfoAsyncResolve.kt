/*
 * Success callback that hands the device info to the coroutine suspended in
 * loadMicroDeviceInfoAsync.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.utils.Rejectable

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

internal class MicroDeviceInfoAsyncResolve(
    private val continuation: CancellableContinuation<MicroDeviceInfo?>,
) : (Rejectable, MicroDeviceInfo) -> Unit {

    override fun invoke(rejectable: Rejectable, result: MicroDeviceInfo) {
        // 如果协程还活跃（未被取消），返回结果
        if (continuation.isActive) {
            // Resumes with a non-null value, so the caller takes its setup path. A continuation
            // that is no longer active is left untouched.
            continuation.resume(result)
        }
    }
}
