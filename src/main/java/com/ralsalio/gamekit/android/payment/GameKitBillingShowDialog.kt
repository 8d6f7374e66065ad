/*
 * Builds and shows a modal dialog on the current activity with a content message, a retry button
 * and an optional close button. The dialog cannot be cancelled by the back key or by touching
 * outside it, so it closes only through the caller's callbacks. Each callback receives the dialog,
 * and the callback is responsible for dismissing it.
 */
package com.ralsalio.gamekit.android.payment

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes

import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.sdk.R

internal fun showDialog(
    @StringRes retryText: Int,
    @StringRes closeText: Int,
    @StringRes contentText: Int,
    retryClick: (alertDialog: AlertDialog) -> Unit,
    closeClick: (alertDialog: AlertDialog) -> Unit
) {
    // A current activity is required here, because a null value makes the cast throw before
    // anything is shown.
    val dialog = AlertDialog.Builder(ActivityUtil.currentActivity as Context).create()
    // The custom layout is set after show() so that it replaces the content AlertDialog installs
    // when it is first shown.
    dialog.show()
    dialog.setContentView(R.layout.gamekit_common_dialog_notitle)
    dialog.setCanceledOnTouchOutside(false)
    // Together with the line above, this leaves the two button callbacks as the only way out of
    // the dialog.
    dialog.setCancelable(false)

    val sure: TextView = dialog.findViewById(R.id.gamekit_common_dialog_notitle_sure)
    // If the activity is gone by now, the button shows an empty label instead of failing.
    sure.text = ActivityUtil.currentActivity?.getString(retryText) ?: ""
    sure.setOnClickListener {
        // The dialog is not dismissed here, so retryClick must dismiss it itself if that is
        // wanted.
        retryClick(dialog)
    }

    val cancel: TextView = dialog.findViewById(R.id.gamekit_common_dialog_notitle_cancel)
    // A closeText of 0 means the dialog has no cancel button
    if (closeText == 0) {
        cancel.visibility = View.GONE
    } else {
        cancel.visibility = View.VISIBLE
        cancel.text = ActivityUtil.currentActivity?.getString(closeText)
        cancel.setOnClickListener {
            closeClick(dialog)
        }
    }

    val content: TextView = dialog.findViewById(R.id.gamekit_common_dialog_notitle_content)
    // If there is no current activity, the content text is set to null and the message area stays
    // blank.
    content.text = ActivityUtil.currentActivity?.getString(contentText)
}
