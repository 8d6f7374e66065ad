/*
 * Serializable purchase outcome keyed by order ID. Both statuses start as PENDING, and the channel
 * order and product IDs start empty until set.
 */
package com.rennono.gamekit.payment.entities

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResult(
    var orderId: String,
) {
    var purchaseStatus: PurchaseStatus = PurchaseStatus.PENDING
    var deliveryStatus: DeliveryStatus = DeliveryStatus.PENDING
    var channelOrderId: String = ""
    var productId: String = ""
}
