/*
 * Holds one order. The server's fields are constructor parameters with defaults, so decoding needs
 * only order_id, and paymentPackage defaults to a package built from productId. The mutable body
 * fields are filled in during a store purchase and are serialized along with the rest.
 * PaymentService.verifyOrder reads channelToken, channelOrderId, channelSignature and originalJson
 * from them.
 */
package com.rennono.gamekit.payment.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An order as the server keeps it, plus the channel* and local* fields the store billing fills in
 * while buying. payTime is in seconds since the epoch.
 */
@Serializable
class PayOrder(
    @SerialName("order_id")
    val orderId: String,
    @SerialName("product_id")
    val productId: String = "",
    @SerialName("channel_type")
    val channelType: PayChannelType = PayChannelType.UNKNOWN,
    @SerialName("payment_package")
    val paymentPackage: PaymentPackage = PaymentPackage(productId),
    val amount: String = "",
    val currency: String = "",
    @SerialName("pay_time")
    val payTime: String = "0",
    @SerialName("virtual_goods")
    val virtualGoods: String = "",
    @SerialName("virtual_goods_rewards")
    val virtualGoodsRewards: String = "",
    @SerialName("game_server")
    val gameServer: String = "",
    @SerialName("role_name")
    val roleName: String = "",
    @SerialName("channel_name")
    val channelName: String = "",
) {
    /**
     * Starts as PENDING until the purchase flow sets it.
     */
    @SerialName("channel_purchase_status")
    var channelPurchaseStatus: PurchaseStatus = PurchaseStatus.PENDING
    /**
     * Stays null until the store reports an id; verifyOrder then sends it as JSON null.
     */
    @SerialName("channel_order_id")
    var channelOrderId: String? = null
    @SerialName("channel_token")
    var channelToken: String = ""
    @SerialName("channel_signature")
    var channelSignature: String = ""
    @SerialName("channel_purchase_time")
    var channelPurchaseTime: String = ""
    @SerialName("channel_is_acknowledged")
    var channelIsAcknowledged: Boolean = false
    @SerialName("channel_is_old_order")
    var channelIsOldOrder: Boolean = false
    @SerialName("old_order_id")
    var oldOrderId: String = ""
    /**
     * Sent unchanged as "originalJson" to /payment/verify.
     */
    @SerialName("original_json")
    var originalJson: String = ""
    /**
     * Has no SerialName, so its JSON key is "message".
     */
    var message: String? = null
    /**
     * The store's local price, stored as a number, unlike the string amount.
     */
    @SerialName("local_price")
    var localPrice: Double = 0.0
    @SerialName("local_currency")
    var localCurrency: String = ""
    @SerialName("local_country_code")
    var localCountryCode: String = ""
}
