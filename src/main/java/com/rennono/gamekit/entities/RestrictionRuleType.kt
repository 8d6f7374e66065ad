package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Anti-addiction rule that applies to a player now: none (play time is then bounded by the time
 * left), or a time of day when play is forbidden.
 */
@Serializable
enum class RestrictionRuleType {
    NONE, FORBIDDEN_GAME_TIME
}
