package com.rennono.gamekit.android.converjava

/**
 * Java callback for a promise-returning call: onSuccess or onFailure once it settles, then
 * eventually in both cases.
 */
interface OasisCallback<T> {
    fun onSuccess(result: T)

    fun onFailure(throwable: Throwable)

    fun eventually()
}
