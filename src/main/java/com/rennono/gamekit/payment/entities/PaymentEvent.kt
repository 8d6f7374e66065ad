package com.rennono.gamekit.payment.entities

/**
 * Les événements du système de paiement
 *
 */
enum class PaymentEvent {
    /**
     * Events come in START/DONE pairs, one pair per payment stage.
     */
    PLACE_ORDER_START, PLACE_ORDER_DONE, PURCHASE_START,
    PURCHASE_DONE, ORDER_VERIFICATION_START, ORDER_VERIFICATION_DONE,
    CHECK_DELIVERY_STATUS_START, CHECK_DELIVERY_STATUS_DONE
}
