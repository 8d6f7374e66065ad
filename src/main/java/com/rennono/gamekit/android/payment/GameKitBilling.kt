/*
 * Connects the payment handler and app store interfaces to Android screens. Picking a channel and
 * buying on the web each open their own activity. Toasts and two-button dialogs report order
 * states, and each dialog button settles a promise the caller passes in. startStorePurchase does
 * not start a store purchase itself: it returns startPurchasePromise, which a subclass must assign
 * first. Every screen is built on the activity that ActivityUtil.getCurrentActivity() returns at
 * the moment of the call.
 */
package com.rennono.gamekit.android.payment

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.rennono.gamekit.android.activity.GameKitPaymentChannelActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.DialogUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.payment.PaymentHandlerInterface
import com.rennono.gamekit.payment.entities.PayChannel
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentProcessToastType
import com.rennono.gamekit.utils.AppStoreInterface
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class GameKitBilling: PaymentHandlerInterface, AppStoreInterface {

    /**
     * Reading this before a subclass assigns it throws UninitializedPropertyAccessException, so
     * callers can check isStartPurchasePromiseInitialized first.
     */
    protected lateinit var startPurchasePromise: Promise<PayOrder>
    fun isStartPurchasePromiseInitialized(): Boolean {
        return ::startPurchasePromise.isInitialized
    }

    override fun showChannelListView(channelList: List<PayChannel>): PromiseInterface<PayChannel> {
        return GameKitPaymentChannelActivity.startSelf(ActivityUtil.getCurrentActivity(), channelList)
    }

    override fun startWebPurchase(url: String): PromiseInterface<Unit> {
        return GameKitWebActivity.startSelf(ActivityUtil.getCurrentActivity(), url, false, true, true)
    }

    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // The order argument is not used here; the subclass settles this shared promise with the
        // purchase result.
        return startPurchasePromise
    }

    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
        // Types with no branch show nothing. The three _OLD types and
        // CONSUME_FAILED_CONNECT_CUSTOMER put order.orderId into their message.
        when(type) {
            PaymentProcessToastType.PURCHASED_STATUS_PENDING -> ToastUtil.showL(R.string.gamekit_payment_notice8)
            PaymentProcessToastType.PURCHASED_STATUS_PENDING_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100002, order.orderId))
            PaymentProcessToastType.ACKNOWLEDGED_FAILED_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100003, order.orderId))
            PaymentProcessToastType.VERIFY_FAILED_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100004, order.orderId))
            PaymentProcessToastType.VERIFY_FAILED -> ToastUtil.showL(R.string.gamekit_verification_failed)
            PaymentProcessToastType.CONSUME_FAILED_CONNECT_CUSTOMER -> ToastUtil.showL(replaceOrderText(R.string.gamekit_old_order_error_10007, order.orderId))
            PaymentProcessToastType.CONSUME_SUCCESS_CONTINUE -> ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
            else -> {}
        }
    }

    /**
     * Uses the default dialog, with try again and close buttons and the verification-failed text.
     * Try again resolves the promise; close rejects it with "User cancel".
     */
    fun verifyOrder(promise: Promise<Unit>) {
        showDialog({
            it.dismiss()
            promise.resolve(Unit)
        }, {
            it.dismiss()
            promise.reject(Throwable("User cancel"))
        })
    }

    /**
     * Same resolve and reject pairing as verifyOrder, but the content reports an order status
     * error.
     */
    fun checkDelivery(promise: Promise<Unit>) {
        showDialog({
            it.dismiss()
            promise.resolve(Unit)
        }, {
            it.dismiss()
            promise.reject(Throwable("User cancel"))
        }, R.string.gamekit_try_again, R.string.gamekit_close, R.string.gamekit_order_status_error)
    }

    /**
     * A closeText of 0 leaves OK as the only button, and the dialog cannot be cancelled. So the
     * user can only leave it by pressing OK, which resolves the promise.
     */
    fun pendingNotice(promise: Promise<Unit>) {
        showDialog({
            it.dismiss()
            promise.resolve(Unit)
        }, {
            it.dismiss()
            promise.reject(Throwable("User cancel"))
        }, R.string.gamekit_ok, 0, R.string.gamekit_payment_notice8)
    }

    private fun showDialog(retryClick: (AlertDialog) -> Unit, closeClick: (AlertDialog) -> Unit,
                           retryText: Int = R.string.gamekit_try_again, closeText: Int = R.string.gamekit_close,
                           contentText: Int = R.string.gamekit_verification_failed) {
        mdebug("GameKitBilling showDialog ${ActivityUtil.getCurrentActivity()}")
        // The dialog is built on the main dispatcher, so this can be called from any thread. It
        // returns before the dialog appears.
        CoroutineScope(Dispatchers.Main).launch {
            val dialog = AlertDialog.Builder(ActivityUtil.getCurrentActivity()).create()
            // show() must come before setContentView, because AlertDialog sets up its own content
            // when it is first shown and would replace the custom layout.
            dialog.show()
            dialog.setContentView(R.layout.gamekit_common_dialog_notitle)
            // With both of these off, neither the back key nor a touch outside closes the dialog,
            // so only a button click settles the promise.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)

            dialog.findViewById<TextView>(R.id.gamekit_common_dialog_notitle_sure).let { view ->
                view.setText(ActivityUtil.getCurrentActivity().getString(retryText))
                view.setOnClickListener { retryClick(dialog) }
            }

            // A closeText of 0 hides the close button
            dialog.findViewById<TextView>(R.id.gamekit_common_dialog_notitle_cancel).let { view ->
                if(closeText == 0) {
                    view.visibility = View.GONE
                }else {
                    view.visibility = View.VISIBLE
                    view.setText(ActivityUtil.getCurrentActivity().getString(closeText))
                    view.setOnClickListener { closeClick(dialog) }
                }
            }

            dialog.findViewById<TextView>(R.id.gamekit_common_dialog_notitle_content).let { view ->
                view.setText(ActivityUtil.getCurrentActivity().getString(contentText))
            }
        }
    }

    fun showAntiAddictionDialog(id: Int, promise: Promise<Unit>) {
        // The promise resolves only when the verify dialog's promise resolves; this code attaches
        // no rejection path.
        DialogUtil.showVerifyDialog(ActivityUtil.getCurrentActivity().getString(id)).then {
            promise.resolve(Unit)
        }
    }

    fun showAntiAddictionDialog(content: String, promise: Promise<Unit>) {
        DialogUtil.showVerifyDialog(content).then {
            promise.resolve(Unit)
        }
    }

    // Puts the order id in place of the "XXXX" placeholder, if the text has one
    private fun replaceOrderText(textId: Int, orderText: String): String {
        val text = ActivityUtil.getCurrentActivity().getString(textId)
        // For example, "Order XXXX pending" with the id "A1" becomes "Order A1 pending". Every
        // occurrence of the placeholder is replaced.
        return if(text.contains("XXXX")) text.replace("XXXX", orderText) else text
    }
}
