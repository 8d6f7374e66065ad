package com.rennono.gamekit.payment

import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PaymentProcessToastType
import com.rennono.gamekit.utils.PromiseInterface

/**
 * The platform side of a purchase: choosing a channel, the store or web purchase itself, and the
 * prompts and store bookkeeping around it. BaseGameKit.purchase drives it.
 */
interface PaymentHandlerInterface {
    fun showChannelListView(channelList: List<PayChannel>): PromiseInterface<PayChannel>
    fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit>
    fun onProcessEvent(event: PaymentEvent, order: PayOrder)
    fun promptToast(type: PaymentProcessToastType, order: PayOrder)
    fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder>
    fun startWebPurchase(url: String): PromiseInterface<Unit>
    fun finishChannelPurchase()
    fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>>
    fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit>
    fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit>
}
