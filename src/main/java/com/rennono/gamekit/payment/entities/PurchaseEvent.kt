package com.rennono.gamekit.payment.entities

/**
 * Les évènements générés pendant le processus d'achat
 *
 */
enum class PurchaseEvent {
    /**
     * Kept apart because purchase and delivery carry separate statuses in PurchaseResult.
     */
    PURCHASED, DELIVERED
}
