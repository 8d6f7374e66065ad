/*
 * Holds a player token with its expiry and reports whether it needs renewing.
 */
package com.rennono.gamekit.entities

import com.rennono.gamekit.globals.Globals
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.mp.getTimestamp
import kotlinx.serialization.Serializable

@Serializable
class PlayerToken(var token: String = "", var exp: Int = 0) {
    fun isExpired(): Boolean {
        if (token.isEmpty()) {
            merror("current player token is null")
            return true
        }
        var timestamp = getTimestamp()

        Globals.isSandBox

        // Expired once 120 or fewer timestamp units remain; exp 1000 at timestamp 900 gives 100,
        // so true.
        return exp - timestamp <= 120
    }

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
