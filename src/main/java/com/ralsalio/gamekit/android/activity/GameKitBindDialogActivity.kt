/*
 * Shows a one-off notice asking the player to link their account, and reports the player's choice
 * through a shared promise. showDialog stores a fresh Promise in the companion field and starts
 * this activity from the current activity, or rejects at once if there is none. onCreate then
 * waits half a second before building the dialog. Close, Back and Continue dismiss the dialog,
 * reject the still-pending promise with a reason and finish. Link Now opens the bind flow and
 * resolves or rejects that same promise with the flow's outcome.
 */
package com.ralsalio.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.ralsalio.gamekit.android.utils.ActivityUtil
import com.ralsalio.gamekit.android.utils.GameKitBridge
import com.ralsalio.gamekit.android.utils.LanguageUtil
import com.ralsalio.gamekit.android.utils.ThemeUtil
import com.ralsalio.gamekit.entities.ConnectPlatform
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.gamekit.utils.PromiseInterface
import com.ralsalio.sdk.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GameKitBindDialogActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared between the static entry point and whichever instance shows the dialog; each
         * showDialog call overwrites it, so only the most recent caller's promise is settled by
         * the handlers below.
         */
        var connectNoticePromise: Promise<Unit>? = null

        fun showDialog(): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            connectNoticePromise = promise

            // With no current activity the promise is rejected before it is returned, so callers
            // see the failure through the promise rather than as an exception.
            ActivityUtil.getCurrentActivity()?.apply {
                val intent = Intent(this, GameKitBindDialogActivity::class.java)
                this.startActivity(intent)
            } ?: run { promise.reject(Throwable(" current activity is null")) }

            return promise
        }

        /**
         * Used by both the Close button and the Back key; the pending check means a promise that
         * has already been settled is never rejected a second time.
         */
        private fun closeAlertDialog(activity: GameKitBindDialogActivity, alertDialog: AlertDialog) {
            alertDialog.dismiss()
            connectNoticePromise?.let { promise ->
                if (promise.state === PromiseInterface.PromiseState.PENDING) {
                    promise.reject(Throwable("User cancel"))
                }
            }
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showConnectNotice(this)
    }

    private fun showConnectNotice(activity: GameKitBindDialogActivity) {
        // This scope is created fresh rather than tied to the activity's lifecycle, which is why
        // the activity state is checked again after the delay.
        CoroutineScope(Dispatchers.Main).launch {
            delay(500L)
            // Back during the wait has finished this activity, so the caller is told of the cancel;
            // after a rotation the new instance shows the dialog instead of this destroyed one.
            if (isFinishing || isDestroyed) {
                connectNoticePromise?.let { promise ->
                    if (isFinishing && promise.state === PromiseInterface.PromiseState.PENDING) {
                        promise.reject(Throwable("User cancel"))
                    }
                }
                return@launch
            }
            // Inflates through LanguageUtil.attachBaseContext(baseContext) instead of the activity
            // itself, so the layout's resources resolve against that wrapped context.
            val alertDialogView = LayoutInflater.from(LanguageUtil.attachBaseContext(baseContext))
                .inflate(R.layout.gamekit_bind_dialog_notice, null, false)

            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            alertDialog.setView(alertDialogView, 0, 0, 0, 0)
            alertDialog.setCanceledOnTouchOutside(false)
            // Built-in cancelling is off, so the dialog cannot close without the promise being
            // settled; the key listener below handles Back itself.
            alertDialog.setCancelable(false)
            alertDialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                    closeAlertDialog(activity, alertDialog)
                    true
                } else {
                    false
                }
            }
            alertDialog.show()
            ThemeUtil.refreshAllView(alertDialogView)
            GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link")
            val logoImage = alertDialogView.findViewById<ImageView?>(R.id.logoImage)
            logoImage?.let { imageView ->
                GameKitBridge.getRemoteConfig()?.let { Glide.with(activity).load(it.loginPageLogo).into(imageView) }
            }
            val backButton = alertDialogView.findViewById<View>(R.id.gamekit_back)
            // The layout's back button is hidden here, leaving Close as the only dismiss control.
            backButton.visibility = View.GONE
            val closeButton = alertDialogView.findViewById<View>(R.id.gamekit_close)
            closeButton.setOnClickListener {
                closeAlertDialog(activity, alertDialog)
            }
            val continueButton = alertDialogView.findViewById<AppCompatTextView>(R.id.gamekit_continue)
            // Continue counts as declining to link, so the caller gets a rejection whose message
            // differs from the cancel reason.
            continueButton.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link_PlayNow")
                alertDialog.dismiss()
                connectNoticePromise?.let { promise ->
                    if (promise.state === PromiseInterface.PromiseState.PENDING) {
                        promise.reject(Throwable("User selected continue"))
                    }
                }
                activity.finish()
            }
            val linkNowButton = alertDialogView.findViewById<View>(R.id.gamekit_immediate_association)
            linkNowButton.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_recommend_to_link_LinkNow")
                alertDialog.dismiss()
                // Link Now hands off to the bind flow for ConnectPlatform.ALL; this activity stays
                // open until that flow settles and then finishes in either branch, passing the
                // outcome straight to the caller's promise.
                GameKitFragmentBindActivity.bind(activity, ConnectPlatform.ALL).then {
                    connectNoticePromise?.resolve(Unit)
                    finish()
                }.otherwise {
                    connectNoticePromise?.reject(it)
                    finish()
                }
            }
        }
    }

}
