/*
 * Tests the settling rules, handler order and chaining of Promise. Each assertion runs right after
 * resolve or reject, so the tests rely on handlers running before those calls return. A promise
 * settles only once, and a handler attached after it settles runs at once. then returns a new
 * promise that takes the block's outcome, or waits for a promise the block returns. takeDelegation
 * passes an outcome on to another promise.
 */
package com.rennono.gamekit.utils

import com.rennono.gamekit.utils.PromiseInterface.PromiseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PromiseTest {
    @Test
    fun settlesOnceAndIgnoresLaterCalls() {
        val seen = mutableListOf<String>()
        val promise = Promise<Int>()
        promise.then { v -> seen.add("then $v") }
        promise.otherwise { e -> seen.add("otherwise ${e.message}") }
        promise.resolve(1)
        // Both calls come after the promise is fulfilled with 1, so they must change neither the
        // state nor which handlers have run.
        promise.resolve(2)
        promise.reject(Throwable("late"))

        assertEquals(PromiseState.FULFILLED, promise.state)
        assertEquals(listOf("then 1"), seen)

        val rejected = Promise<Int>()
        rejected.reject(Throwable("first"))
        rejected.resolve(3)
        assertEquals(PromiseState.REJECTED, rejected.state)
        // A handler added after settling runs at once with the first outcome.
        rejected.otherwise { e -> seen.add("otherwise ${e.message}") }
        assertEquals(listOf("then 1", "otherwise first"), seen)
    }

    @Test
    fun handlersRunInOrderAndChainPassesOutcomes() {
        val seen = mutableListOf<String>()
        val promise = Promise<String>()
        promise.then { v -> seen.add("then $v") }
            .otherwise { seen.add("otherwise") }
            .eventually { seen.add("eventually") }
        promise.eventually { seen.add("direct eventually") }
        promise.resolve("a")
        assertEquals(listOf("then a", "eventually", "direct eventually"), seen)

        seen.clear()
        val failing = Promise<String>()
        failing.then { seen.add("then") }
            .otherwise { e -> seen.add("otherwise ${e.message}") }
            .eventually { seen.add("eventually") }
        failing.reject(Throwable("boom"))
        // On rejection the then block is skipped, and the error passes down the chain to otherwise
        // and then to eventually.
        assertEquals(listOf("otherwise boom", "eventually"), seen)
    }

    @Test
    fun returnedPromiseMakesTheChainWait() {
        val seen = mutableListOf<String>()
        val first = Promise<Int>()
        val inner = Promise<Unit>()
        val chained = first.then { v ->
            seen.add("first $v")
            return@then inner.then { seen.add("inner") }
        }
        chained.then { seen.add("after") }
        first.resolve(1)
        // The block returned a promise that follows inner, so chained stays pending after first
        // resolves and settles only once inner does.
        assertEquals(PromiseState.PENDING, chained.state)
        assertEquals(listOf("first 1"), seen)
        inner.resolve(Unit)
        assertEquals(listOf("first 1", "inner", "after"), seen)

        val failingInner = Promise<Unit>()
        val waiting = Promise.resolvedPromise(1).then { failingInner }
        failingInner.reject(Throwable("inner failed"))
        // A rejection of the returned promise carries through to the outer chain in the same way.
        assertEquals(PromiseState.REJECTED, waiting.state)
    }

    @Test
    fun takeDelegationForwardsBothOutcomes() {
        val target = Promise<String>()
        Promise.resolvedPromise("ok").takeDelegation(target)
        var value: String? = null
        target.then { v -> value = v }
        assertEquals("ok", value)

        val failed = Promise<String>()
        val error = Throwable("no")
        Promise.rejectedPromise<String>(error).takeDelegation(failed)
        var cause: Throwable? = null
        failed.otherwise { e -> cause = e }
        assertSame(error, cause)
    }

    @Test
    fun throwInsideBlockRejectsTheReturnedPromise() {
        val error = IllegalStateException("bad")
        var cause: Throwable? = null
        Promise.resolvedPromise(1).then { throw error }.otherwise { e -> cause = e }
        assertSame(error, cause)

        // Two-parameter handlers: the Rejectable fails the returned promise, a throw does too.
        var rejectedWith: Throwable? = null
        Promise.resolvedPromise(1).then { rejectable: Rejectable, _: Int -> rejectable.reject(error) }
            .otherwise { _, e -> rejectedWith = e }
        assertSame(error, rejectedWith)

        // Even eventually rejects the promise it returns when its block throws.
        val fromEventually = Promise.resolvedPromise(1).eventually { throw error }
        assertEquals(PromiseState.REJECTED, fromEventually.state)
    }
}
