/*
 * After a half-second delay, shows a non-cancelable blocking message with a close button and an
 * optional positive button that opens a web page. Close rejects the promise and positive resolves
 * it, each only while it is still pending, after running the caller's optional callback. The web
 * page is opened through GameKitWebActivity with the given url and exit flag.
 */
package com.ralsalio.gamekit.android.utils

import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.android.activity.GameKitWebActivity
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R
import kotlinx.coroutines.delay

suspend fun showBlocked(
    promise: Promise<Unit>, messageId: Int, positiveMessage: Int,
    onNegativeClick: (() -> Unit)?, url: String, isExit: Boolean, onPositiveClick: (() -> Unit)?
) {
    delay(500)
    ActivityUtil.currentActivity?.also { sdkActivity ->
        val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
        val dialog = AlertDialog.Builder(sdkActivity).apply {
            setMessage(context.getString(messageId))
            setNegativeButton(context.getString(R.string.gamekit_close)) { dialog, _ ->
                dialog.dismiss()
                // The negative callback runs before the promise is rejected.
                if (onNegativeClick != null) {
                    onNegativeClick.invoke()
                }
                // Only a pending promise is rejected, so a promise already settled elsewhere is
                // left alone.
                if (promise.state == PromiseInterface.PromiseState.PENDING) {
                    promise.reject(Throwable())
                }
            }
            setCancelable(false)
            // A positiveMessage of 0 selects the contact-service button. That button is added only
            // when remote config exists and allows support; otherwise the dialog has just the
            // close button.
            if (positiveMessage == 0) {
                GameKitBridge.remoteConfig?.let {
                    if (it.supportAllowed) {
                        setPositiveButton(context.getString(R.string.gamekit_contact_service)) { dialog, _ ->
                            dialog.dismiss()
                            if (promise.state == PromiseInterface.PromiseState.PENDING) {
                                promise.resolve(Unit)
                            }
                            // The promise is resolved before the web activity starts and before
                            // the positive callback runs.
                            GameKitWebActivity.startSelf(sdkActivity, url, isExit)
                            onPositiveClick?.invoke()
                        }
                    }
                }
            } else {
                // A nonzero positiveMessage is used directly as a string resource id for the
                // button label.
                setPositiveButton(positiveMessage) { dialog, _ ->
                    dialog.dismiss()
                    if (promise.state == PromiseInterface.PromiseState.PENDING) {
                        promise.resolve(Unit)
                    }
                    GameKitWebActivity.startSelf(sdkActivity, url, isExit)
                    onPositiveClick?.invoke()
                }
            }
            setCancelable(false)
        }.show()
        // Outside-touch cancellation is set on the dialog that show() returned, after it is
        // already visible.
        dialog.setCanceledOnTouchOutside(false)
    } ?: promise.reject(Throwable("current activity is null"))
}
