package com.rennono.gamekit.entities

/**
 * Server-side verification data of a rewarded ad: the player it rewards and the game's own data.
 */
class ADMobOptions(
    val userId: String,
    val customRewardString: String,
)
