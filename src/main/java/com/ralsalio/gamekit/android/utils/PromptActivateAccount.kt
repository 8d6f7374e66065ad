/*
 * Shows a non-cancelable account-activation notice over the current activity and ties its two
 * buttons to the caller's promise. The activate button asks the game kit bridge to activate the
 * account for the given player token and passes the outcome to ActivateAccountSucceeded or
 * ActivateAccountFailed. The other button closes the dialog and rejects the promise. With no
 * current activity, the promise is rejected at once.
 */
package com.ralsalio.gamekit.android.utils

import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.sdk.databinding.GamekitAccountActivateNoticeBinding

suspend fun promptActivateAccount(promise: Promise<Unit>, playerToken: String) {
    ActivityUtil.currentActivity?.also { sdkActivity ->
        val context = LanguageUtil.attachBaseContext(sdkActivity.baseContext)
        val binding = GamekitAccountActivateNoticeBinding.inflate(LayoutInflater.from(context))
        val content = binding.root

        val dialog = AlertDialog.Builder(sdkActivity).create().also { dialog ->
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setView(content, 0, 0, 0, 0)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
        }

        content.apply {
            ThemeUtil.refreshAllView(this)
            // This handler neither dismisses the dialog nor settles the promise itself. If
            // baseGameKit is null, the tap does nothing.
            binding.gamekitAccountActivate.setOnClickListener {
                GameKitBridge.baseGameKit
                    ?.activateAccount(playerToken)
                    ?.then(ActivateAccountSucceeded(promise))
                    ?.otherwise(ActivateAccountFailed)
            }

            binding.gamekitAccountOther.setOnClickListener {
                dialog.dismiss()
                promise.reject(Throwable())
            }
        }
    } ?: promise.reject(Throwable("current activity is null"))
}
