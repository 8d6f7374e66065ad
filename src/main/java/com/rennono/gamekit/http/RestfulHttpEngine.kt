package com.rennono.gamekit.http

import com.rennono.gamekit.utils.PromiseInterface

/**
 * One HTTP exchange: status and body text. A transport failure (no connection, timeout) rejects
 * the promise instead.
 */
class HttpResponse(val statusCode: Int, val body: String)

interface RestfulHttpEngine {
    fun post(url: String, body: String, headers: Map<String, String> = emptyMap()): PromiseInterface<HttpResponse>
}
