package com.rennono.gamekit.android.utils

import com.rennono.gamekit.logging.mdebug
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Traceroute built on ping, since apps cannot open raw sockets: one ping per TTL from 1 up to
 * maxHop; the router that drops the packet answers "From <ip> ... Time to live exceeded", and the
 * target itself answers "bytes from <ip>".
 */
class TracerouteWithPing {
    private val hopPattern = Regex("[Ff]rom ([^\\s:]+)")

    /**
     * Blocks until the target answers or maxHop is reached, then hands the callback one line per
     * hop, e.g. "1 192.168.1.1" or "3 *" for a hop that did not answer.
     */
    fun executeTraceroute(target: String, maxHop: Int, callback: (result: List<String>) -> Unit) {
        val records = mutableListOf<String>()
        try {
            for (ttl in 1..maxHop) {
                val output = ping(target, ttl)
                val hop = hopPattern.find(output)?.groupValues?.get(1)
                records.add("$ttl ${hop ?: "*"}")
                mdebug("[traceroute] $ttl ${hop ?: "*"}")
                // An echo reply means the packet reached the target.
                if (output.contains("bytes from")) {
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            callback(records)
        }
    }

    private fun ping(target: String, ttl: Int): String {
        val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-W", "1", "-t", ttl.toString(), target))
        val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }
        process.waitFor()
        return output
    }
}
