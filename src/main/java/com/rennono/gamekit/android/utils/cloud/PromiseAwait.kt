package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.utils.PromiseInterface
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the promise settles: returns its value as R, or throws its rejection. A result
 * arriving after the coroutine was cancelled is dropped.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <R> PromiseInterface<*>.awaitTheResult(): R = suspendCancellableCoroutine { continuation ->
    val promise = this as PromiseInterface<Any?>
    promise.then { value ->
        if (continuation.isActive) continuation.resume(value as R)
    }
    promise.otherwise { error ->
        if (continuation.isActive) continuation.resumeWithException(error)
    }
}
