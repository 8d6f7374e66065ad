package com.rennono.gamekit.payment.entities

/**
 * Les types de status du système de paiement
 *
 */
enum class PaymentProcessToastType {
    /**
     * Each _OLD entry is a separate value from its base status, not an alias.
     */
    FIND_UNCOMPLETED_ORDER,
    PURCHASED_STATUS_PENDING,
    PURCHASED_STATUS_PENDING_OLD,
    ACKNOWLEDGED_FAILED,
    ACKNOWLEDGED_FAILED_OLD,
    VERIFY_FAILED,
    VERIFY_FAILED_OLD,
    CONSUME_SUCCESS_CONTINUE,
    CONSUME_FAILED_CONNECT_CUSTOMER
}
