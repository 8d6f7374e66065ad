/*
 * Shows a single retry-or-cancel dialog for an order-status error and reports the choice through
 * the promise. DialogUtil.deliveryBuilder acts as a shared guard: it is set while the dialog is up
 * and cleared by either button. A second call made while it is set rejects its own promise right
 * away. When there is no current activity, the promise is rejected.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R

suspend fun showDelivery(promise: Promise<Unit>, activity: Activity) {
    ActivityUtil.currentActivity?.also { sdkActivity ->
        if (DialogUtil.deliveryBuilder == null) {
            val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
            // The dialog is built on the activity passed in, while only the language context comes
            // from the current activity.
            DialogUtil.deliveryBuilder = AlertDialog.Builder(activity).apply {
                setMessage(context.getString(R.string.gamekit_order_status_error))
                    ?.setPositiveButton(context.getString(R.string.gamekit_try_again)) { dialog, _ ->
                        DialogUtil.deliveryBuilder = null
                        dialog.dismiss()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.resolve(Unit)
                        }
                    }
                    ?.setNegativeButton(context.getString(R.string.gamekit_cancel)) { dialog, _ ->
                        DialogUtil.deliveryBuilder = null
                        dialog.dismiss()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.reject(Throwable())
                        }
                    }
                    ?.setCancelable(false)
            }
            DialogUtil.deliveryBuilder?.setCancelable(false)
            DialogUtil.deliveryBuilder?.show()?.setCanceledOnTouchOutside(false)
        } else {
            // Unlike the button handlers, this rejection does not check whether the promise is
            // still pending.
            promise.reject(Throwable())
        }
    } ?: promise.reject(Throwable("current activity is null"))
}
