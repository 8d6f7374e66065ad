/*
 * Builds a product-info request for the given ids and sends it through MassageManager. It returns
 * a promise that GoogleProductsResolved or GoogleProductsRejected settles from the reply. Each id
 * is sent with a product type chosen by its prefix.
 */
package com.rennono.gamekit.android.utils.cloud

import com.rennono.gamekit.android.utils.cloud.entity.GoogleProductResult
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.MessageAction
import com.rennono.gamekit.utils.Promise

internal class GoogleProductsInfoRequest(
    private val productIds: List<String>,
) : () -> Promise<GoogleProductResult> {

    override fun invoke(): Promise<GoogleProductResult> {
        return Promise<GoogleProductResult>().apply {
            MassageManager.sendMessage(
                action = MessageAction.GOOGLE_PAY_GET_PRODUCTS_INFO,
                data = mapOf(
                    "products" to productIds.map {
                        // Example: "rss_month" is sent as "subs" and "gem_100" as "inapp". The
                        // prefix check is case-sensitive, so "RSS_month" goes as "inapp".
                        mapOf(
                            "product_id" to it,
                            // Ids starting with "rss" are subscriptions
                            "product_type" to (if (it.startsWith("rss")) "subs" else "inapp"),
                        )
                    }
                )
            ).then(GoogleProductsResolved(this))
                .otherwise(GoogleProductsRejected(this))
        }
    }
}
