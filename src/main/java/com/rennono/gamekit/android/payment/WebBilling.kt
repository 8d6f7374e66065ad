package com.rennono.gamekit.android.payment

import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * Billing for channels without a store SDK: the order is paid on the server's payment page in
 * GameKitWebActivity, and the server learns the outcome from its payment webhook. Closing the page
 * hands the order back as WEBHOOK, so delivery is then checked with the server; a cancelled page
 * hands it back as CANCELLED. There is no store, so store product info and reviews are not served.
 */
class WebBilling : GameKitBilling() {

    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        startPurchasePromise = Promise()
        val promise = startPurchasePromise
        mdebug("WebBilling -> startStorePurchase() -> ${order.orderId}")
        startWebPurchase(WebURLKit.payUrl(order.orderId))
            .then {
                promise.resolve(order.also { it.channelPurchaseStatus = PurchaseStatus.WEBHOOK })
            }.otherwise {
                promise.resolve(order.also { it.channelPurchaseStatus = PurchaseStatus.CANCELLED })
            }
        return promise
    }

    override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> =
        Promise.resolvedPromise(Unit)

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        mdebug("WebBilling -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }

    override fun finishChannelPurchase() {
    }

    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> =
        Promise.rejectedPromise(Throwable("No app store for web payment"))

    /** The server settles a web payment itself, so there is nothing to acknowledge or consume. */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> = Promise.resolvedPromise(Unit)

    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> = Promise.resolvedPromise(Unit)

    override fun showAppReview(inApp: Boolean) {
    }

    override fun showAppDetail() {
    }
}
