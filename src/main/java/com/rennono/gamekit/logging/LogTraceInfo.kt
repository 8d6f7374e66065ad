/*
 * A serializable log record that holds a level, a message and the time it was created.
 */
package com.rennono.gamekit.logging

import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.mp.getTimestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogTraceInfo (
    val level: LogLevel,
    val message: String,
){
    /**
     * This field is not a constructor parameter. It is set from getTimestamp when the object is
     * built and is serialized under the name time_shift.
     */
    @SerialName("time_shift")
    var createTime: Int = getTimestamp()

    /**
     * Equality and the hash leave out createTime, so two traces with the same level and message
     * are equal even if they were made at different times.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogTraceInfo) return false

        if (level != other.level) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }

    /**
     * Renders the record as JSON through JSON.stableJSON, including createTime.
     */
    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
