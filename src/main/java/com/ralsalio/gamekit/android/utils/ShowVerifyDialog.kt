/*
 * After a short delay, shows a verification message with an OK button that resolves the promise
 * and clears the shared builder and stored promise. When DialogUtil.verifyBuilder is already set,
 * a later call only sets the new message on that builder and leaves its own promise unsettled.
 * When there is no current activity, the promise is rejected.
 */
package com.ralsalio.gamekit.android.utils

import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.sdk.R
import kotlinx.coroutines.delay

suspend fun showVerifyDialog(
    verifyPromise: Promise<Unit>, message: String, companion: DialogUtil.Companion
) {
    delay(500)
    ActivityUtil.currentActivity?.also { sdkActivity ->
        DialogUtil.verifyBuilder?.setMessage(message) ?: run {
            val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
            DialogUtil.verifyBuilder = AlertDialog.Builder(sdkActivity).apply {
                setMessage(message)
                    ?.setPositiveButton(context.getString(R.string.gamekit_ok)) { dialog, _ ->
                        dialog.dismiss()
                        // Clearing the builder lets the next call create and show a new dialog.
                        DialogUtil.verifyBuilder = null
                        verifyPromise.resolve(Unit)
                        DialogUtil.verifyPromise = null
                    }
                    ?.setCancelable(false)
            }
            DialogUtil.verifyBuilder?.show()?.setCanceledOnTouchOutside(false)
        }
    } ?: verifyPromise.reject(Throwable("current activity is null"))
}
