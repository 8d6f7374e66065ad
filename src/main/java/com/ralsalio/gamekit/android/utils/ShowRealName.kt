/*
 * Shows or updates the real-name verification dialog. The first call inflates the layout, stores
 * the view and builder in DialogUtil, and wires up the logo, the input fields, submit and close.
 * Later calls made while the builder is stored only update the message and the close button's
 * visibility. Submit checks the ID number and name with DataValidUtil and then asks the game kit
 * bridge to authenticate, passing the dialog, the promise and companion to RealNameVerified. Close
 * dismisses the dialog, clears the builder and the stored promise, and rejects with "user cancel".
 * The function returns early once the close button is found; otherwise it falls through to the
 * final rejection.
 */
package com.ralsalio.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.ralsalio.gamekit.android.view.IconFontTextView
import com.ralsalio.gamekit.tracking.GAAnalytics
import com.ralsalio.gamekit.utils.DataValidUtil
import com.ralsalio.gamekit.utils.Promise
import com.ralsalio.sdk.R
import kotlinx.coroutines.delay

suspend fun showRealName(
    realNamePromise: Promise<Unit>, message: String,
    companion: DialogUtil.Companion, enableClose: Boolean
) {
    delay(500)
    ActivityUtil.currentActivity?.also { sdkActivity ->
        DialogUtil.realNameBuilder?.also {
            DialogUtil.realNameView?.findViewById<TextView>(R.id.realname_content)?.text = message
            val closeButton = DialogUtil.realNameView?.findViewById<IconFontTextView>(R.id.realname_close)
                ?.also { closeImage ->
                    if (enableClose) closeImage.visibility = View.VISIBLE
                    else closeImage.visibility = View.GONE
                }
            // Returns without touching the promise, so an update call leaves settlement to the
            // dialog already on screen.
            if (closeButton != null) return
        } ?: run {
            // Inflated with a null parent, because the view is later attached to the dialog window
            // with zero padding.
            DialogUtil.realNameView = LayoutInflater.from(sdkActivity).inflate(R.layout.gamekit_realname, null, false)
            DialogUtil.realNameBuilder = AlertDialog.Builder(sdkActivity).apply {
                setCancelable(false)
            }
            // The dialog is created from the stored builder and kept locally, so the submit and
            // close handlers can dismiss it.
            val dialog = DialogUtil.realNameBuilder?.create()?.also {
                it.window?.setBackgroundDrawableResource(android.R.color.transparent)
                it.setView(DialogUtil.realNameView, 0, 0, 0, 0)
                it.setCanceledOnTouchOutside(false)
                it.show()
            }
            DialogUtil.realNameView?.let { ThemeUtil.refreshAllView(it) }
            GAAnalytics.INSTANCE.logEvent("Dialog_real_name_Verify")
            DialogUtil.realNameView?.findViewById<TextView>(R.id.realname_content)?.text = message
            // The logo loads only when remote config exists; otherwise the image view keeps its
            // layout default.
            DialogUtil.realNameView?.findViewById<ImageView>(R.id.logoImage)?.also { logoImage ->
                GameKitBridge.remoteConfig?.also {
                    Glide.with(sdkActivity).load(it.loginPageLogo).into(logoImage)
                }
            }
            // Losing focus with an empty field shows the error background; regaining focus or
            // having any text restores the normal one.
            val nameInput = DialogUtil.realNameView?.findViewById<AppCompatEditText>(R.id.input_realname_name)?.also {
                it.onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
                    if (!focus && it.text.toString().isEmpty()) {
                        it.setBackgroundResource(R.drawable.realname_edittext_error)
                    } else {
                        it.setBackgroundResource(R.drawable.realname_edittext_normal)
                    }
                }
            }
            val idInput = DialogUtil.realNameView?.findViewById<AppCompatEditText>(R.id.input_realname_id)?.also {
                it.onFocusChangeListener = View.OnFocusChangeListener { _, focus ->
                    if (!focus && it.text.toString().isEmpty()) {
                        it.setBackgroundResource(R.drawable.realname_edittext_error)
                    } else {
                        it.setBackgroundResource(R.drawable.realname_edittext_normal)
                    }
                }
            }
            // Both checks must pass before any request is sent; otherwise a toast is shown and the
            // dialog stays open.
            DialogUtil.realNameView?.findViewById<AppCompatButton>(R.id.gamekit_submit)?.setOnClickListener {
                if (DataValidUtil.checkIdCardValid(idInput?.text.toString()) &&
                    DataValidUtil.checkNameOfIdCardValid(nameInput?.text.toString())
                ) {
                    GameKitBridge.baseGameKit
                        ?.authenticationRealName(nameInput?.text.toString(), idInput?.text.toString())
                        ?.then(RealNameVerified(dialog, realNamePromise, companion))
                        ?.otherwise(RealNameFailed)
                } else {
                    ToastUtil.showL("请输入正确的实名认证信息")
                }
            }
            // On first creation, close visibility follows enableClose, and the button is wired to
            // cancel.
            val closeButton = DialogUtil.realNameView?.findViewById<IconFontTextView>(R.id.realname_close)
                ?.also { closeImage ->
                    if (enableClose) closeImage.visibility = View.VISIBLE
                    else closeImage.visibility = View.GONE
                    closeImage.setOnClickListener {
                        dialog?.dismiss()
                        // Only the builder and the stored promise are cleared here; realNameView
                        // keeps its old value until the next first-time inflate replaces it.
                        DialogUtil.realNameBuilder = null
                        realNamePromise.reject(Throwable("user cancel"))
                        DialogUtil.realNamePromise = null
                    }
                }
            // A found close button ends the function, so the rejection below is not reached and
            // the promise stays pending for the handlers.
            if (closeButton != null) return
        }
    }
    // Reached when there is no current activity or the close button could not be found
    realNamePromise.reject(Throwable("current activity is null"))
}
