/*
 * Shows the account-deletion notice, in one of two modes chosen by deregister.status. With a
 * pending deletion, it shows the request time and offers to revoke the deletion or quit the game.
 * Otherwise it lists why deletion failed and offers a single confirm button that resolves the
 * promise. Revocation goes through the game kit bridge, and its outcome handlers receive the
 * dialog, the promise and a shared tap flag. Analytics events are logged when the dialog opens and
 * on each revoke or quit tap.
 */
package com.ralsalio.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralsalio.gamekit.entities.Deregister
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R
import com.ralsalio.sdk.databinding.GamekitAccountDeletionDialogNoticeBinding
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

suspend fun showAccountDeletionDialog(promise: Promise<Unit>, deregister: Deregister) {
    // Waits half a second before looking up the current activity, so the activity that is current
    // after the pause is the one used.
    delay(500)
    ActivityUtil.currentActivity?.also {
        val context = LanguageUtil.attachBaseContext(it.baseContext)
        val binding = GamekitAccountDeletionDialogNoticeBinding.inflate(LayoutInflater.from(context))
        val content = binding.root

        val originalDeregisterMessage = context.getString(R.string.gamekit_account_deletion_description)
        // A true status selects the request-time message; false builds a failure message from the
        // title plus optional repay and unsubscribe parts.
        val deregisterMessage = if (deregister.status) {
            // The "$mark$" placeholder is replaced with the deletion request time
            val deadline = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                .format(deregister.applyDeregisterTime * 1000L)
            // The replacement ignores case, so any casing of the placeholder is replaced.
            originalDeregisterMessage.replace("\$mark\$", deadline, true)
        } else {
            var message = context.getString(R.string.gamekit_account_deletion_fail_title)
            // Both reasons can apply, and they are appended in a fixed order: repay text first,
            // then unsubscribe text.
            if (deregister.shouldRepay) message += context.getString(R.string.gamekit_account_deletion_fail_repay)
            if (deregister.shouldUnsubscribe) message += context.getString(R.string.gamekit_account_deletion_fail_subscribe)
            message
        }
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
            GAAnalytics.INSTANCE.logEvent("Dialog_deregister")

            // A mutable flag shared with the click handler and the revoke handlers, so repeated
            // taps do not start a second revoke request while one is marked in progress.
            val confirmed = Ref.BooleanRef()
            if (deregister.status) {
                binding.gamekitAccountDeletionContinue.setOnClickListener { _ ->
                    if (confirmed.element) return@setOnClickListener
                    confirmed.element = true

                    GAAnalytics.INSTANCE.logEvent("Dialog_deregister_cancel")
                    // When baseGameKit is null, the flag stays set and further continue taps are
                    // ignored.
                    GameKitBridge.baseGameKit
                        ?.revokeAccountDeletion()
                        ?.then(RevokeDeletionSucceeded(confirmed, dialog, promise))
                        ?.otherwise(RevokeDeletionFailed(confirmed, dialog))
                }

                // Quitting ends the SDK activity and then kills the process, so the promise is
                // never settled on this path.
                binding.gamekitAccountDeletionQuit.setOnClickListener { _ ->
                    GAAnalytics.INSTANCE.logEvent("Dialog_exit_game")
                    dialog.dismiss()
                    GameKitBridge.exitSdkActivity()
                    exitProcess(0)
                }
            } else {
                // In failure mode the continue button is relabelled as a confirm action and is the
                // only way out of the dialog.
                binding.gamekitAccountDeletionContinue.apply {
                    text = context.getString(R.string.gamekit_permission_confirm)
                    setOnClickListener { _ ->
                        dialog.dismiss()
                        // The state check prevents settling a promise that is already resolved or
                        // rejected.
                        if (promise.state == PromiseInterface.PromiseState.PENDING) promise.resolve(Unit)
                    }
                }
                // INVISIBLE rather than GONE keeps the hidden button's space in the layout.
                binding.gamekitAccountDeletionQuit.visibility = View.INVISIBLE
            }
        }
    } ?: promise.reject(Throwable("current activity is null"))
}
