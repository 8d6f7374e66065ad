/*
 * Opens a host activity that, after a short wait, shows a non-cancelable dialog recommending that
 * the player link an account, and reports the choice through a shared promise. showDialog creates
 * the promise in the companion object and then starts the activity, whose onCreate builds the
 * dialog. Only a successful bind from the link button resolves the promise. Close, back, continue,
 * a failed bind, or the activity finishing while the promise is pending all reject it. Each path
 * settles the promise only while it is still pending, so the first outcome wins.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.LanguageUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.entities.ConnectPlatform
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shows a dialog recommending the player to link an account.
class GameKitBindDialogActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared between the companion and the running instance. Calling showDialog again replaces
         * it, so this activity no longer settles the earlier caller's promise.
         */
        var connectNoticePromise: Promise<Unit>? = null

        // Display the connect notice dialog.
        fun showDialog(): PromiseInterface<Unit> {
            connectNoticePromise = Promise()
            // The promise is assigned before the activity starts, so the new activity's handlers
            // find it already set.
            ActivityUtil.currentActivity.startActivity(Intent(ActivityUtil.currentActivity, GameKitBindDialogActivity::class.java))
            return connectNoticePromise!!
        }

        /**
         * Used by both the close button and the back key. It dismisses the dialog, rejects a
         * pending promise with "User cancel", and then finishes the host activity.
         */
        private fun closeAlertDialog(activity: GameKitBindDialogActivity, dialog: androidx.appcompat.app.AlertDialog) {
            dialog.dismiss()
            connectNoticePromise?.let {
                if (it.state == PromiseInterface.PromiseState.PENDING) it.reject(Throwable("User cancel"))
            }
            activity.finish()
        }
    }

    /**
     * Kept so that onDestroy can dismiss a dialog that is still showing.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showConnectNotice(this)
    }

    override fun onDestroy() {
        alertDialog?.dismiss()
        // Leaving before a choice (back during the wait) is a close; a recreated screen shows the
        // notice again.
        connectNoticePromise?.let {
            if (isFinishing && it.state == PromiseInterface.PromiseState.PENDING) it.reject(Throwable("User cancel"))
        }
        super.onDestroy()
    }

    private fun showConnectNotice(activity: GameKitBindDialogActivity) {
        lifecycleScope.launch {
            // The half-second wait lets the activity finish starting before the dialog is attached
            // to its window; a destroyed activity cancels it.
            delay(500)
            // The layout is inflated with the context returned by LanguageUtil.attachBaseContext,
            // while the dialog itself is built on the activity.
            val alertDialogView = LayoutInflater.from(LanguageUtil.attachBaseContext(activity.baseContext)).inflate(R.layout.gamekit_bind_dialog_notice, null, false)
            val alertDialog = AlertDialog.Builder(activity).create()
            this@GameKitBindDialogActivity.alertDialog = alertDialog
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Zero spacing and the transparent window background leave the inflated layout as the
            // only visible part of the dialog.
            alertDialog.setView(alertDialogView, 0, 0, 0, 0)
            alertDialog.setCanceledOnTouchOutside(false)
            // With cancelling turned off, the back key is handled only by the listener below,
            // which settles the promise before the dialog closes.
            alertDialog.setCancelable(false)

            alertDialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    closeAlertDialog(this@GameKitBindDialogActivity, alertDialog)
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }

            alertDialog.show()
            // ThemeUtil runs after show(), once the view is inside the dialog's window.
            ThemeUtil.refreshAllView(alertDialogView)

            GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link")
            alertDialogView.findViewById<ImageView>(R.id.logoImage)?.apply {
                if (GameKitBridge.remoteConfig!= null) {
                    // The logo is loaded only when remote config exists; otherwise the layout's
                    // own image stays.
                    Glide.with(activity).load(GameKitBridge.remoteConfig!!.loginPageLogo).into(this)
                }
            }
            alertDialogView.findViewById<View>(R.id.gamekit_back).visibility = View.GONE
            alertDialogView.findViewById<View>(R.id.gamekit_close).setOnClickListener {
                closeAlertDialog(this@GameKitBindDialogActivity, alertDialog)
            }

            alertDialogView.findViewById<AppCompatTextView>(R.id.gamekit_continue).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link_PlayNow")
                alertDialog.dismiss()
                connectNoticePromise?.apply {
                    // Continue rejects instead of resolving, so callers see only a completed link
                    // as success.
                    if (state == PromiseInterface.PromiseState.PENDING) reject(Throwable("User selected continue"))
                }
                this@GameKitBindDialogActivity.finish()
            }

            alertDialogView.findViewById<View>(R.id.gamekit_immediate_association).setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link_LinkNow")
                alertDialog.dismiss()
                // The dialog is dismissed before binding starts, but the activity stays open until
                // the bind promise settles, and each branch finishes it afterwards.
                GameKitFragmentBindActivity.bind(activity, ConnectPlatform.ALL).then { _ ->
                    connectNoticePromise?.apply {
                        if (this.state == PromiseInterface.PromiseState.PENDING) this.resolve(Unit)
                    }
                    finish()
                }.otherwise { _ ->
                  connectNoticePromise?.apply {
                      if (this.state == PromiseInterface.PromiseState.PENDING) this.reject(Throwable("Connect fail"))
                  }
                    finish()
                }
            }
        }

    }
}
