package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Ids of the surveys open to the current player.
 */
@Serializable
class SurveyList(
    val surveys: List<String> = emptyList(),
)
