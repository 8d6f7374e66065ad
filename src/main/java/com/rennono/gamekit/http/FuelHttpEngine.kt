package com.rennono.gamekit.http

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import java.io.IOException
import java.util.concurrent.Executors

/**
 * RestfulHttpEngine on the Fuel library. Each request runs blocking on a shared background pool,
 * so the promise settles off the caller's thread.
 */
class FuelHttpEngine : RestfulHttpEngine {
    override fun post(url: String, body: String, headers: Map<String, String>) =
        send(mapOf("Content-Type" to "application/json") + headers) { Fuel.post(url).body(body) }

    private fun send(headers: Map<String, String>, build: () -> Request): PromiseInterface<HttpResponse> {
        val promise = Promise<HttpResponse>()
        val request = try { build() } catch (e: Exception) { return Promise.rejectedPromise(IOException("bad request address", e)) }
        headers.forEach { (k, v) -> request.header(k, v) }
        request.timeout(TIMEOUT_MILLIS).timeoutRead(TIMEOUT_MILLIS)
        pool.execute {
            try {
                val (_, response, result) = request.responseString()
                // Fuel reports status -1 when no answer arrived at all; any HTTP status is an answer.
                if (response.statusCode < 0) {
                    promise.reject(IOException("no answer from ${request.url}", result.component2()))
                } else {
                    promise.resolve(HttpResponse(response.statusCode, String(response.data)))
                }
            } catch (e: Exception) {
                promise.reject(IOException("request to ${request.url} failed", e))
            }
        }
        return promise
    }

    companion object {
        private const val TIMEOUT_MILLIS = 15_000
        private val pool = Executors.newCachedThreadPool { r -> Thread(r, "gamekit-http").apply { isDaemon = true } }
    }
}
