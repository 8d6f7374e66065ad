package com.rennono.gamekit.tasking

import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * Runs asynchronous tasks one after another: a task starts only when the one before it settled.
 * execute() starts the queue; its promise resolves when every task fulfilled and rejects with the
 * first failure, after which the remaining tasks do not start.
 */
class SequentialTaskQueue {
    private val tasks = mutableListOf<() -> PromiseInterface<*>>()

    fun <T> addAsyncTask(task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val result = Promise<T>()
        tasks.add {
            val p = task()
            p.takeDelegation(result)
            p
        }
        return result
    }

    fun execute(): PromiseInterface<Unit> {
        val done = Promise<Unit>()
        val pending = tasks.toMutableList()
        tasks.clear()
        fun next() {
            if (pending.isEmpty()) return done.resolve(Unit)
            val p = try { pending.removeAt(0)() } catch (e: Throwable) { return done.reject(e) }
            p.then { _ -> next() }
            p.otherwise { e -> done.reject(e) }
        }
        next()
        return done
    }
}
