/*
 * Email login screen: the view binding is inflated once, onCreate keeps a reference to the host
 * activity, and onViewCreated fills in and wires the views. Clicks then branch three ways.
 * Register goes to the agreement dialog or straight to the register screen. Submit checks the
 * email, then the password, and passes trimmed credentials to loginHandler. Forgot-password opens
 * a bottom sheet with a verify-code option, a web reset option and cancel. Every click path
 * reaches the host through the reference set in onCreate.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitDialogUtilsActivity
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.entities.EmailPasswordCredentials
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitForgotPasswordOptionsBinding
import com.oasis.sdk.databinding.GamekitLoginFragmentEmailBinding

/**
 * Email and password login screen. It also offers the register and forgot-password paths, and must
 * be hosted by GameKitFragmentLoginActivity.
 */
internal class GameKitLoginEmailFragment : GameKitBaseFragment() {
    /**
     * Inflated lazily on first access, so every onCreateView returns the same root view for this
     * fragment instance.
     */
    private val loginFragmentEmailBinding by lazy {
        GamekitLoginFragmentEmailBinding.inflate(
            layoutInflater
        )
    }

    /**
     * Stays null until onCreate runs; each click handler reaches it through a safe call, so a
     * click with no host does nothing.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Unchecked cast: throws ClassCastException under any other host activity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return loginFragmentEmailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 打开“电子邮件登录主页面”Ga事件记录
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email")

        // 不可返回时不显示关闭按钮
        if (!GameKitFragmentLoginActivity.isBack) {
            // GONE hides the button and also removes its space in the layout; isBack is a flag on
            // the host's companion, read each time the view is created.
            loginFragmentEmailBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }

        // A missing arguments bundle or a missing "email" key both leave the field empty, because
        // the null falls back to "" through orEmpty.
        loginFragmentEmailBinding.gamekitInputEmail.setText(arguments?.getString("email").orEmpty())

        loginFragmentEmailBinding.gamekitRegister.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_Go_to_register")

            // With no remote config the register click does nothing. With SINGLE licence display,
            // the register agreement dialog is shown first and registration continues through
            // goToRegisterResultHandler.
            GameKitBridge.remoteConfig?.also {
                // Only SINGLE shows the agreement dialog first; any other licence type goes
                // straight to the register screen.
                if (it.licenceShowConfig.licenceShowType == LicenceShowType.SINGLE) {
                    GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.FROM_REGISTER)
                        .then(
                            goToRegisterResultHandler(
                                fragment = this,
                            )
                        )
                } else {
                    // Opens the email register screen directly, with no agreement dialog.
                    gameKitFragmentLoginActivity?.toRegisterEmail()
                }
            }
        }
        loginFragmentEmailBinding.gamekitSubmit.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_confirm")

            login()
        }
        loginFragmentEmailBinding.gamekitForgotPassword.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_forget_password")

            gameKitFragmentLoginActivity?.also { loginActivity ->
                val forgotPasswordOptionsBinding = GamekitForgotPasswordOptionsBinding.inflate(layoutInflater)
                // The sheet is set to expanded in the show listener so all options are visible at
                // once rather than at peek height.
                val dialog = BottomSheetDialog(loginActivity)
                dialog.setOnShowListener {
                    with(dialog.behavior) {
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
                dialog.setContentView(forgotPasswordOptionsBinding.root)
                dialog.show()
                // Each option closes the sheet before acting. The verify-code path passes the
                // email field's text as typed, without trimming.
                forgotPasswordOptionsBinding.verificationCodeButton.setOnClickListener {
                    dialog.dismiss()

                    loginActivity.toLoginEmailVerifyCode(loginFragmentEmailBinding.gamekitInputEmail.text.toString())
                }
                forgotPasswordOptionsBinding.resetPasswordButton.setOnClickListener {
                    dialog.dismiss()

                    // Opens the password reset page in the in-app web activity instead of a native
                    // screen.
                    GameKitWebActivity.startSelf(loginActivity, WebURLKit.forgotPasswordUrl)
                }
                forgotPasswordOptionsBinding.cancelButton.setOnClickListener {
                    dialog.dismiss()
                }
            }
        }
    }

    private fun login() {
        val emailView = loginFragmentEmailBinding.gamekitInputEmail
        val passwordView = loginFragmentEmailBinding.gamekitInputPassword

        // With no host reference, login does nothing.
        gameKitFragmentLoginActivity?.run {
            if (!checkEmail(emailView.text.toString())) {
                return@run
            }
            if (!checkPassword(passwordView.text.toString())) {
                return@run
            }

            // Runs only after both checks pass; the credentials carry the trimmed email and
            // password.
            loginHandler(
                EmailPasswordCredentials(
                    email = emailView.text?.trim().toString(),
                    password = passwordView.text?.trim().toString()
                )
            )
        }
    }
}
