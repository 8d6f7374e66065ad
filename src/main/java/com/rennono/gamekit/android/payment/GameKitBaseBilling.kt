/*
 * Implements the payment handler by handling some steps itself and forwarding the rest to a
 * GameKitBilling kept in the billing field. Two methods fill that field. startStorePurchase uses
 * the order's channel type through GameKitBillingFactory, and getAppStoreProductInfo uses the
 * packaged store code through AppStoreFactory. Each call to either one replaces whatever was
 * stored before. onProcessEvent, startWebPurchase and finishChannelPurchase check that the field
 * is set. promptToast, the two order calls and the anti-addiction branches of
 * promoteUserInteraction do not check, so one of the two setters must run first or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.rennono.gamekit.android.payment

import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitPaymentChannelActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.DialogUtil
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.PaymentHandlerInterface
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PaymentProcessToastType
import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.payment.exceptions.ForbiddenPlaceOrderReason
import com.rennono.gamekit.payment.exceptions.MinimumAgeLimitReason
import com.rennono.gamekit.payment.exceptions.NoRealNameAuthenticationReason
import com.rennono.gamekit.payment.exceptions.PaymentBlockReason
import com.rennono.gamekit.payment.exceptions.ReachedMaxLimitReason
import com.rennono.gamekit.payment.exceptions.RepaymentReason
import com.rennono.gamekit.payment.exceptions.SingleTimeMaxLimitReason
import com.rennono.gamekit.payment.exceptions.UnknownReason
import com.rennono.gamekit.payment.exceptions.WillReachMaxLimitReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

open class GameKitBaseBilling  : PaymentHandlerInterface {


    private lateinit var billing: GameKitBilling


    /**
     * The promise comes straight from GameKitPaymentChannelActivity.startSelf, launched on
     * ActivityUtil.currentActivity, and this class adds no handling to it.
     */
    override fun showChannelListView(channelList: List<PayChannel>): PromiseInterface<PayChannel> {

        return GameKitPaymentChannelActivity.startSelf(
            ActivityUtil.currentActivity,channelList)
    }

    /**
     * Turns a failure reason into a dialog and returns a promise settled through it. Reasons
     * handled here settle the local result. Any other reason goes to billing, and billing's
     * promise is returned instead.
     */
    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {

        val result = Promise<Unit>()

        when (reason) {
            is CheckDeliveryResultFailReason -> {
                // This is the only branch that rejects result: confirming the delivery dialog
                // resolves it, and cancelling rejects it with "User cancel".
                DialogUtil.showDelivery(ActivityUtil.currentActivity)
                    .then {
                        result.resolve(Unit)
                    }
                    .otherwise {
                        result.reject(Throwable("User cancel"))
                    }
            }
            is PaymentBlockReason -> {
                // The blocked-dialog branches never reject result; they resolve it in eventually
                // rather than then.
                DialogUtil.showBlocked(
                    WebURLKit.getCustomerServiceUrl(),
                    R.string.gamekit_pay_block_nonrepayment,
                    null,
                    null
                ).eventually {
                    result.resolve(Unit)
                }

            }
            is ForbiddenPlaceOrderReason -> {
                DialogUtil.showBlocked(
                    WebURLKit.getCustomerServiceUrl(),
                    R.string.gamekit_order_forbidden,
                    null,
                    null
                ).eventually {
                    result.resolve(Unit)
                }

            }
            is RepaymentReason -> {
                // Differs from the other blocked dialogs by using the repayment URL and passing
                // false plus a button text for immediate repayment.
                DialogUtil.showBlocked(
                    WebURLKit.getRepaymentUrl(),
                    R.string.gamekit_pay_block_repayment,
                    null,
                    null,
                    false,
                    R.string.gamekit_immediate_repayment
                ).eventually {
                    result.resolve(Unit)
                }
            }

            is MinimumAgeLimitReason -> {
                // Anti-addiction branches hand result to billing, which must settle it, and they
                // need billing to be initialized.
                billing.showAntiAddictionDialog(R.string.gamekit_pay_anti_4002,result)
            }
            is SingleTimeMaxLimitReason -> {
                billing.showAntiAddictionDialog(R.string.gamekit_pay_anti_4003,result)
            }
            is WillReachMaxLimitReason -> {
                // Replaces the literal placeholder $mark$ with availableAmount. For example, "50"
                // turns "only $mark$ left" into "only 50 left". The other anti-addiction branches
                // pass a resource id rather than text.
                billing.showAntiAddictionDialog(
                    ActivityUtil.currentActivity.getString(R.string.gamekit_pay_anti_4004).replace(
                        "\$mark$",
                        reason.availableAmount
                    ),result)
            }
            is ReachedMaxLimitReason -> {
                billing.showAntiAddictionDialog(R.string.gamekit_pay_anti_4005,result)
            }
            is NoRealNameAuthenticationReason -> {
                billing.showAntiAddictionDialog(R.string.gamekit_pay_anti_4006,result)
            }
            is UnknownReason -> {
                DialogUtil.showBlocked(
                    WebURLKit.getCustomerServiceUrl(),
                    R.string.gamekit_pay_order_error,
                    null,
                    null
                ).eventually {
                    result.resolve(Unit)
                }
            }
            else -> {
                // The early return bypasses result, so the caller receives billing's own promise.
                return billing.promoteUserInteraction(reason, order)
            }
        }
        return result
    }

    override fun onProcessEvent(event: PaymentEvent,
                                order: PayOrder) {
         // Events that arrive before any billing has been chosen are dropped.
         if (!this::billing.isInitialized) return
         billing.onProcessEvent(event,order)
    }

    override fun promptToast(
        type: PaymentProcessToastType,
        order: PayOrder

    ) {
        // Unlike onProcessEvent, this has no initialization check.
        billing.promptToast(type,order)
    }


    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {

        try {
            // Each purchase creates a new billing. If the factory throws, the field keeps its
            // earlier value and the exception comes back as a rejected promise.
            billing = GameKitBillingFactory(order.channelType).getInstance()
        }catch (e:Exception){
            return Promise<PayOrder>().apply {
                this.reject(e)
            }
        }


        return if (billing == null){
            Promise<PayOrder>().apply {
                this.reject(Throwable("Not support channel："+order.channelType))
            }
        }else{
            mdebug("billing -> startStorePurchase $billing")
             // The store's promise is returned unchanged, so its outcome is the purchase outcome.
             billing.startStorePurchase(order)
        }

    }

    override fun startWebPurchase(url: String): PromiseInterface<Unit> {
       // Without a channel billing, the purchase page opens in the built-in web view
       return if (!this::billing.isInitialized){
            return GameKitWebActivity.startSelf(
                ActivityUtil.currentActivity,url,
                topDialog = true,
                finishActivityOnCancel = true
            )
        }else{
            // Reached whenever billing is set, including by getAppStoreProductInfo, so a product
            // lookup alone routes web purchases to the store billing.
            billing.startWebPurchase(url)
        }
    }


    override fun finishChannelPurchase() {
        // Without billing there is no channel purchase to finish, so the call does nothing.
        if (!this::billing.isInitialized) return
        return billing.finishChannelPurchase()
    }


    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        // The store comes from package settings rather than from an order, so this can replace a
        // channel billing set by startStorePurchase.
        val storeCode = PackageSettings["store_code"]
        try {
            billing = AppStoreFactory(storeCode).getInstance()
        }catch (e: Exception){
            return Promise<List<StoreProductInfo>>()
                .apply {
                     // Only the message of the factory's exception is kept in the rejection; its
                     // type is not.
                     reject(Throwable(e.message))
                }
        }

        return if (billing == null){
            Promise<List<StoreProductInfo>>()
                .apply {
                    this.reject(Throwable("Not support store："+storeCode))
                }
        }else{
            mdebug("billing -> getAppStoreProductInfo $billing")
            billing.getAppStoreProductInfo(productIdList)
        }

    }

    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        // Both order calls forward directly and require billing to have been set by a purchase or
        // a product lookup.
        return billing.acknowledgeChannelOrder(order)
    }

    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
       return billing.consumeChannelOrder(order)
    }

}
