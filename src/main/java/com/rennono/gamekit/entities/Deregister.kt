package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account deletion state: status is true while a deletion request is pending, applyDeregisterTime
 * is when it was made, in seconds. The two flags say what still blocks a deletion.
 */
@Serializable
class Deregister(
    val status: Boolean = false,
    @SerialName("apply_deregister_time")
    val applyDeregisterTime: Long = 0,
    @SerialName("should_repay")
    val shouldRepay: Boolean = false,
    @SerialName("should_unsubscribe")
    val shouldUnsubscribe: Boolean = false,
)
