/*
 * Suspends until CloudGame.getMicroDeviceInfo settles and stores the result on CloudGame. It then
 * runs the setup callback and every queued client task once, and clears the queue. A rejection
 * resumes with an exception, so this function throws before storing anything.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.logging.merror

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadMicroDeviceInfoAsync() {
    val microDeviceInfo = suspendCancellableCoroutine { continuation ->
        CloudGame.getMicroDeviceInfo()
            .then(MicroDeviceInfoAsyncResolve(continuation))
            .otherwise(MicroDeviceInfoAsyncReject(continuation))

        // The handlers check isActive, so a reply that arrives after cancellation is dropped.
        continuation.invokeOnCancellation(MicroDeviceInfoAsyncCancel)
    }

    CloudGame.microDeviceInfo = microDeviceInfo

    if (microDeviceInfo != null) {
        CloudGame.setupCompleted?.invoke(microDeviceInfo)
        CloudGame.clientPreparedTasks.forEach { task ->
            task(microDeviceInfo)
        }
        CloudGame.clientPreparedTasks.clear()
    } else {
        merror("getMicroDeviceInfoAsync failed")
    }
}
