package com.rennono.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A player's anti-addiction state; also the result of a real-name authentication.
 * leftActiveTimeDuration is the play time left today, in seconds.
 */
@Serializable
class AntiAddiction(
    val age: Int = 0,
    @SerialName("social_identified")
    val socialIdentified: Boolean = false,
    @SerialName("restriction_rule_type")
    val restrictionRuleType: RestrictionRuleType = RestrictionRuleType.NONE,
    @SerialName("left_active_time_duration")
    val leftActiveTimeDuration: Long = 0,
) {
    /**
     * True once the player has passed real-name verification.
     */
    fun isSocialIdentified(): Boolean = socialIdentified
}

/**
 * Anti-addiction limits for identified players, one rule per age band.
 */
@Serializable
class AntiAddictionConfig(
    @SerialName("identified_user_rules")
    val identifiedUserRules: List<AntiAddictionRule> = emptyList(),
) {
    /**
     * The first rule whose band holds age, or null when no rule limits a player of that age.
     */
    fun getIdentifiedUserRuleByAge(age: Int): AntiAddictionRule? =
        identifiedUserRules.firstOrNull { age >= it.minAge && age < it.maxAge }
}

/**
 * Applies to ages from minAge up to, not including, maxAge.
 */
@Serializable
class AntiAddictionRule(
    @SerialName("min_age")
    val minAge: Int,
    @SerialName("max_age")
    val maxAge: Int,
)
