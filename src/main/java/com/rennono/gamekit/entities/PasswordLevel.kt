package com.rennono.gamekit.entities

import kotlinx.serialization.Serializable

/**
 * LOW allows 6 to 20 characters; HIGH needs 8 to 20 with both letters and digits.
 */
@Serializable
enum class PasswordLevel {
    LOW, HIGH
}
