package com.rennono.gamekit.utils

/**
 * Read side of a promise. Handlers run in the order they were added, on the thread that settles
 * the promise, or at once when it has already settled.
 */
interface PromiseInterface<T> {
    enum class PromiseState {
        PENDING, FULFILLED, REJECTED
    }

    val state: PromiseState

    /**
     * The returned promise resolves once block has run; when block returns a promise, it waits for
     * that one and follows its outcome. A rejection of this promise, or a throw inside block,
     * rejects it.
     */
    fun then(block: (T) -> Any?): PromiseInterface<Unit>

    /**
     * Same as the one-parameter form; the Rejectable is the returned promise, so the handler can
     * reject it instead of letting it resolve.
     */
    fun then(block: (Rejectable, T) -> Unit): PromiseInterface<Unit>

    /**
     * The returned promise keeps this promise's outcome, or rejects with what block throws.
     */
    fun otherwise(block: (Throwable) -> Unit): PromiseInterface<T>

    /**
     * Same as the one-parameter form; block also receives this promise.
     */
    fun otherwise(block: (PromiseInterface<T>, Throwable) -> Unit): PromiseInterface<T>

    /**
     * Runs block after either outcome; the returned promise keeps this promise's outcome, or
     * rejects with what block throws.
     */
    fun eventually(block: () -> Unit): PromiseInterface<T>

    /**
     * Settles target the way this promise settles.
     */
    fun takeDelegation(target: Promise<T>)
}
