/*
 * A single-settle promise that keeps its value or error under one lock. settle records the outcome
 * and takes the waiting handlers, then runs them outside the lock; whenSettled either queues a
 * handler or, once settled, runs it on the caller's thread. Each of then, otherwise and eventually
 * makes a fresh Promise and settles it from an onSettled handler, so a chain is a series of new
 * promises rather than changes to this one.
 */
package com.rennono.gamekit.utils

import com.rennono.gamekit.utils.PromiseInterface.PromiseState

/**
 * Settles once: the first resolve or reject wins, later calls are silently ignored. Safe to settle
 * from any thread.
 */
class Promise<T> : PromiseInterface<T>, Rejectable {
    private val lock = Any()
    private val handlers = mutableListOf<() -> Unit>()
    private var value: T? = null
    private var error: Throwable? = null

    @Volatile
    override var state: PromiseState = PromiseState.PENDING
        private set

    fun resolve(value: T) = settle(PromiseState.FULFILLED, value, null)

    override fun reject(error: Throwable) = settle(PromiseState.REJECTED, null, error)

    private fun settle(newState: PromiseState, newValue: T?, newError: Throwable?) {
        val toRun: List<() -> Unit>
        synchronized(lock) {
            if (state != PromiseState.PENDING) return
            value = newValue
            error = newError
            state = newState
            // Handlers are taken and cleared inside the lock but run after it, so a handler that
            // settles another promise or adds handlers here never runs while this lock is held.
            toRun = handlers.toList()
            handlers.clear()
        }
        toRun.forEach { it() }
    }

    /**
     * Adds a handler that runs once this promise settles; it runs at once when already settled.
     */
    private fun whenSettled(handler: () -> Unit) {
        synchronized(lock) {
            if (state == PromiseState.PENDING) {
                handlers.add(handler)
                return
            }
        }
        handler()
    }

    @Suppress("UNCHECKED_CAST")
    private fun onSettled(onFulfilled: (T) -> Unit, onRejected: (Throwable) -> Unit) = whenSettled {
        // Only reject reaches REJECTED, and it always passes an error, so error!! cannot fail
        // here; the unchecked cast lets a null value through when T is nullable.
        if (state == PromiseState.FULFILLED) onFulfilled(value as T) else onRejected(error!!)
    }

    override fun then(block: (T) -> Any?): PromiseInterface<Unit> {
        val next = Promise<Unit>()
        onSettled({ v ->
            try {
                val result = block(v)
                if (result is PromiseInterface<*>) {
                    // A returned promise makes the chain wait for its outcome.
                    result.then { _ -> next.resolve(Unit) }
                    // If the returned promise rejects, next rejects with the same error; otherwise
                    // the then above resolves it.
                    result.otherwise { e -> next.reject(e) }
                } else {
                    next.resolve(Unit)
                }
            } catch (e: Throwable) {
                next.reject(e)
            }
        }, { e -> next.reject(e) })
        return next
    }

    override fun then(block: (Rejectable, T) -> Unit): PromiseInterface<Unit> {
        val next = Promise<Unit>()
        onSettled({ v ->
            try {
                block(next, v)
                // When block has already called reject on next, this resolve is ignored because
                // next has settled.
                next.resolve(Unit)
            } catch (e: Throwable) {
                next.reject(e)
            }
        }, { e -> next.reject(e) })
        return next
    }

    override fun otherwise(block: (Throwable) -> Unit): PromiseInterface<T> =
        otherwise { _: PromiseInterface<T>, e: Throwable -> block(e) }

    override fun otherwise(block: (PromiseInterface<T>, Throwable) -> Unit): PromiseInterface<T> {
        val next = Promise<T>()
        onSettled({ v -> next.resolve(v) }, { e ->
            try {
                block(this, e)
                // block only observes the error: next still rejects with it unless block throws,
                // and then the thrown error replaces it.
                next.reject(e)
            } catch (thrown: Throwable) {
                next.reject(thrown)
            }
        })
        return next
    }

    override fun eventually(block: () -> Unit): PromiseInterface<T> {
        val next = Promise<T>()
        onSettled({ v ->
            try {
                block()
                next.resolve(v)
            } catch (thrown: Throwable) {
                next.reject(thrown)
            }
        }, { e ->
            try {
                block()
                next.reject(e)
            } catch (thrown: Throwable) {
                next.reject(thrown)
            }
        })
        return next
    }

    override fun takeDelegation(target: Promise<T>) {
        // target keeps any outcome it already has, because its own settle ignores later calls.
        onSettled({ v -> target.resolve(v) }, { e -> target.reject(e) })
    }

    companion object {
        fun <T> resolvedPromise(value: T): PromiseInterface<T> = Promise<T>().apply { resolve(value) }

        fun <T> rejectedPromise(error: Throwable): PromiseInterface<T> = Promise<T>().apply { reject(error) }
    }
}
