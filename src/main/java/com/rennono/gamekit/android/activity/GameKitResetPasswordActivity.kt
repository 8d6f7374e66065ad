/*
 * Lets a user change a password: the screen picks one of two layouts from the remote config,
 * checks the three password fields in submit, and only then calls request to send the change.
 * submit and request read the fields straight from the view each time, so the activity keeps no
 * field state of its own. The request's result drives the outcome: success closes the screen, and
 * a wrong old password shows a toast.
 */
package com.rennono.gamekit.android.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.ResizableImageView
import com.rennono.gamekit.entities.PasswordLevel
import com.rennono.gamekit.reasons.CredentialMismatchReason
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.DataValidUtil
import com.oasis.sdk.R

class GameKitResetPasswordActivity : GameKitBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Game style applies only when a remote config exists and sets isGameStyle; it adds a
        // background image that Glide loads from the config's URL, and otherwise the default
        // layout is used.
        if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig!!.isGameStyle) {
            setContentView(R.layout.gamekit_resetpassword_custom)
            Glide.with(this)
                .load(GameKitBridge.remoteConfig!!.gameStyleBackgroundURL)
                .into(findViewById<ResizableImageView>(R.id.custom_bg))
        } else {
            setContentView(R.layout.gamekit_resetpassword_default)
        }
        val title = getString(R.string.gamekit_change_password)
        initializeToolBar(title, null, R.drawable.gamekit_common_head_back_new_black)
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_open")
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns, so at most
     * one message appears and no request is sent. For example, with the old password filled, new
     * "abc1" and verify "abc2", it stops at the mismatch check.
     */
    fun submit(@Suppress("UNUSED_PARAMETER") view: View) {
        GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_action_button")
        if (TextUtils.isEmpty((findViewById(R.id.gamekit_old_password) as AppCompatEditText).text.toString())) {
            ToastUtil.showL(R.string.gamekit_oldpassword_empty)
            return
        }
        if (TextUtils.isEmpty((findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString())) {
            ToastUtil.showL(R.string.gamekit_newpassword_empty)
            return
        }
        if (TextUtils.isEmpty((findViewById(R.id.gamekit_verify_password) as AppCompatEditText).text.toString())) {
            ToastUtil.showL(R.string.gamekit_password_confirm)
            return
        }
        if ((findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString() != (findViewById(R.id.gamekit_verify_password) as AppCompatEditText).text.toString()) {
            ToastUtil.showL(R.string.gamekit_password_match_failed)
            return
        }
        // Strength is judged at the config's level, or at LOW when there is no config, and a new
        // password containing any space is rejected here as well.
        if (!DataValidUtil.checkPasswordValid(
                (findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString(),
                GameKitBridge.remoteConfig?.passwordLevel ?: PasswordLevel.LOW
            ) || (findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString().contains(" ")
        ) {
            // The HIGH level gets its own length message; any other level, or no config, gets the
            // general one.
            if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig!!.passwordLevel == PasswordLevel.HIGH) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
            } else {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length)
            }
            return
        }
        if ((findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString().trim() == (findViewById(
                R.id.gamekit_verify_password
            ) as AppCompatEditText).text.toString().trim()
        ) {
            request()
        }
    }

    private fun request() {
        val changePasswordPromise = GameKitBridge.baseGameKit.changePassword(
            (findViewById(R.id.gamekit_old_password) as AppCompatEditText).text.toString().trim(),
            (findViewById(R.id.gamekit_new_password) as AppCompatEditText).text.toString().trim()
        )
        changePasswordPromise.then {
            GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_succeed")
            ToastUtil.showL(R.string.gamekit_change_success)
            this@GameKitResetPasswordActivity.finish()
        }
        // Only a CredentialMismatchReason shows a toast, telling the user the old password was
        // wrong.
        changePasswordPromise.otherwise { error ->
            if (error is CredentialMismatchReason) {
                ToastUtil.showL(R.string.gamekit_incorrect_oldpassword)
            }
        }
        changePasswordPromise.eventually { }
    }
}
