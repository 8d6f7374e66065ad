/*
 * Shows a dialog saying the player token is invalid, offering to log in now or cancel. Log-in
 * clears the shared guard, closes the SDK activity and resolves the promise; cancel clears the
 * guard and rejects it. DialogUtil.loginBuilder guards against a second dialog, so a call made
 * while one is open rejects its own pending promise at once. When there is no current activity,
 * the promise is rejected.
 */
package com.ralsalio.gamekit.android.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R

suspend fun showLogin(promise: Promise<Unit>, activity: Activity) {
    ActivityUtil.currentActivity?.also { sdkActivity ->
        if (DialogUtil.loginBuilder == null) {
            val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
            // The dialog is built on the activity argument, not on the current activity used for
            // strings.
            DialogUtil.loginBuilder = AlertDialog.Builder(activity).apply {
                setMessage(context.getString(R.string.gamekit_prompt_playertoken_invalid))
                    ?.setPositiveButton(R.string.gamekit_login_now) { dialog, _ ->
                        DialogUtil.loginBuilder = null
                        dialog.dismiss()
                        // The SDK activity is closed before the promise resolves, so the caller
                        // sees the resolution after that request is made.
                        GameKitBridge.exitSdkActivity()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.resolve(Unit)
                        }
                    }
                    ?.setNegativeButton(context.getString(R.string.gamekit_cancel)) { dialog, _ ->
                        DialogUtil.loginBuilder = null
                        dialog.dismiss()
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {
                            promise.reject(Throwable())
                        }
                    }
                    ?.setCancelable(false)
            }
            DialogUtil.loginBuilder?.show()?.setCanceledOnTouchOutside(false)
        } else {
            // Only a pending promise is rejected here.
            if (promise.state == PromiseInterface.PromiseState.PENDING) promise.reject(Throwable())
        }
    } ?: promise.reject(Throwable("current activity is null"))
}
