/*
 * After a short delay, shows an exit dialog with the given message whose OK button resolves the
 * promise, closes the SDK activity and ends the process. DialogUtil.exitBuilder is shared state
 * that marks an exit dialog as already created. When it is set, a later call only sets the new
 * message on that builder, and its promise is left unsettled.
 */
package com.ralsalio.gamekit.android.utils

import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

suspend fun showExit(promise: Promise<Unit>, message: String) {
    delay(500)
    ActivityUtil.currentActivity?.also { sdkActivity ->
        DialogUtil.exitBuilder?.setMessage(message) ?: run {
            val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
            DialogUtil.exitBuilder = AlertDialog.Builder(sdkActivity).apply {
                setMessage(message)
                    ?.setPositiveButton(context.getString(R.string.gamekit_ok)) { dialog, _ ->
                        DialogUtil.exitBuilder = null
                        dialog.dismiss()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) promise.resolve(Unit)
                        GameKitBridge.exitSdkActivity()
                        exitProcess(0)
                    }
                    ?.setCancelable(false)
            }
            // The analytics event is logged only when a new dialog is created, not when an
            // existing one is reused.
            GAAnalytics.INSTANCE.logEvent("Dialog_antiaddiction_exit_game")
            DialogUtil.exitBuilder?.show()?.setCanceledOnTouchOutside(false)
        }
    } ?: promise.reject(Throwable("current activity is null"))
}
