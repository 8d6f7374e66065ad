package com.rennono.gamekit.utils

/**
 * Platform helpers the core cannot write itself: hashing, encoding and network diagnostics.
 */
interface ToolFunctionInterface {
    fun md5(str: String): String
    fun decodeBase64(str: String): String
    fun mapToJson(params: Map<String, Any>): String
    fun rc4(key: String, str: String): ByteArray

    /**
     * callback receives the output lines; the returned Waitable lets a caller block until it has.
     */
    fun netPing(count: Int, target: String, callback: (result: List<String>) -> Unit): Waitable
    fun netTraceroute(target: String, port: String, maxHop: Int, callback: (result: List<String>) -> Unit): Waitable
}
