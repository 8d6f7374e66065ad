package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * Agreement pages the player can open.
 */
@Serializable
enum class AgreementType {
    USER_AGREEMENT, PRIVACY_AGREEMENT
}
