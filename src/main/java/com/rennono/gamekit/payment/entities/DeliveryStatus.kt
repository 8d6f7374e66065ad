package com.rennono.gamekit.payment.entities

/**
 * Whether the goods of a purchase have reached the game.
 */
enum class DeliveryStatus {
    PENDING, DELIVERED
}
