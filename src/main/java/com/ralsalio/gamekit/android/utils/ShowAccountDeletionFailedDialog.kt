/*
 * After a short delay, shows a non-cancelable notice that revoking account deletion failed,
 * reusing the deletion dialog layout. Its only visible button exits the SDK activity and ends the
 * process. When there is no current activity, the function does nothing, since it has no promise
 * to report to.
 */
package com.ralsalio.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.sdk.R
import com.ralsalio.sdk.databinding.GamekitAccountDeletionDialogNoticeBinding
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

suspend fun showAccountDeletionFailedDialog() {
    // The half-second pause comes before the activity lookup, so the dialog attaches to whichever
    // activity is current afterwards.
    delay(500)
    ActivityUtil.currentActivity?.also {
        val context = LanguageUtil.attachBaseContext(it.baseContext)
        val binding = GamekitAccountDeletionDialogNoticeBinding.inflate(LayoutInflater.from(context))
        val content = binding.root

        val deregisterMessage = context.getString(R.string.gamekit_cancel_deregister_failed)
        binding.gamekitAccountDeletionDescription.setContent(deregisterMessage)

        val dialog = AlertDialog.Builder(it).create().also { dlg ->
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dlg.setView(content, 0, 0, 0, 0)
            dlg.setCanceledOnTouchOutside(false)
            dlg.setCancelable(false)
            dlg.show()
        }
        content.apply {
            ThemeUtil.refreshAllView(this)
            GAAnalytics.INSTANCE.logEvent("Dialog_deregister_failed")

            // The continue button is repurposed as the exit button; no other way out is offered
            // because the dialog cannot be cancelled.
            binding.gamekitAccountDeletionContinue.apply {
                text = context.getString(R.string.gamekit_exit)
                setOnClickListener {
                    dialog.dismiss()
                    GameKitBridge.exitSdkActivity()
                    exitProcess(0)
                }
            }
            // Hidden with INVISIBLE so the layout keeps its space.
            binding.gamekitAccountDeletionQuit.visibility = View.INVISIBLE
        }
    }
}
