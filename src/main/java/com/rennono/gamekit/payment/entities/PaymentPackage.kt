package com.rennono.gamekit.payment.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A package the game sells. payPrice and payCurrency are what the player pays, e.g. "4.99" and
 * "USD"; extensionParam is the game's own data sent along with the order.
 */
@Serializable
class PaymentPackage(
    @SerialName("product_id")
    val productId: String,
    val type: PackageType = PackageType.PACKAGE,
    @SerialName("pay_price")
    val payPrice: String = "",
    @SerialName("pay_currency")
    val payCurrency: String = "",
    val channel: PayChannel = PayChannel(),
) {
    @SerialName("extension_param")
    var extensionParam: String = ""
}
