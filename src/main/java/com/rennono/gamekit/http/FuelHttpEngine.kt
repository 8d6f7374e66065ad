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
    override fun get(url: String, headers: Map<String, String>) = send(Fuel.get(url), headers)

    override fun post(url: String, body: String, headers: Map<String, String>) =
        send(Fuel.post(url).body(body), mapOf("Content-Type" to "application/json") + headers)

    private fun send(request: Request, headers: Map<String, String>): PromiseInterface<HttpResponse> {
        val promise = Promise<HttpResponse>()
        headers.forEach { (k, v) -> request.header(k, v) }
        request.timeout(TIMEOUT_MILLIS).timeoutRead(TIMEOUT_MILLIS)
        pool.execute {
            val (_, response, result) = request.responseString()
            // Fuel reports status -1 when no answer arrived at all; any HTTP status is an answer.
            if (response.statusCode < 0) {
                promise.reject(IOException("no answer from ${request.url}", result.component2()))
            } else {
                promise.resolve(HttpResponse(response.statusCode, String(response.data)))
            }
        }
        return promise
    }

    companion object {
        private const val TIMEOUT_MILLIS = 15_000
        private val pool = Executors.newCachedThreadPool { r -> Thread(r, "gamekit-http").apply { isDaemon = true } }
    }
}
