/*
 * Starts a Google Play purchase for an order by sending a GOOGLE_PAY action through the cloud
 * message channel and decodes the reply into a GooglePayResult. Parameters come from the order and
 * the product id. The message is sent at once when connected or held until the connection is up.
 * The per-message promise is then bridged to the returned one, passing rejections through
 * unchanged.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GooglePayResult
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.entities.JSON
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.utils.Promise

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

internal class GooglePurchaseRequest(
    private val payOrder: PayOrder,
    private val productId: String
) : () -> Promise<GooglePayResult> {
    override fun invoke(): Promise<GooglePayResult> {
        val promise = Promise<GooglePayResult>()

        // Packages of type RSS are bought as subscriptions ("subs"), and every other package type
        // as a one-time product ("inapp").
        val productType = when (payOrder.paymentPackage.type) {
            PackageType.RSS -> "subs"
            else -> "inapp"
        }

        // The profile field joins price, currency and order id with '|', so price 4.99, currency
        // USD and order A1 give "4.99|USD|A1".
        MassageManager.let { manager ->
            val params = mapOf(
                "product_id" to productId,
                "obfuscated_account_id" to payOrder.orderId,
                "obfuscated_profile_id" to "${payOrder.paymentPackage.payPrice}|${payOrder.paymentPackage.payCurrency}|${payOrder.orderId}",
                "product_type" to productType,
            )
            val messagePromise = Promise<JsonElement>()
            val element = JSON.stableJSON.encodeToJsonElement(params)
            val message = SendMessage(manager.generateMsgId(), MessageAction.GOOGLE_PAY.actionName, element)
            if (manager.isConnected()) {
                CloudMsgManager.getInstance().sendMsg(JSON.stableJSON.encodeToString(message))
                manager.messages[message] = messagePromise
            } else {
                // Held until the connection is up
                manager.preMessages[message] = messagePromise
            }

            messagePromise.then {
                // The reply must decode as GooglePayResult, the target type being inferred from
                // the returned promise's type parameter.
                promise.resolve(JSON.stableJSON.decodeFromJsonElement(it))
            }.otherwise {
                promise.reject(it)
            }
        }

        return promise
    }
}
