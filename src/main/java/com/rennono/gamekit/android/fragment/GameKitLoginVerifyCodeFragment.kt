/*
 * Provides the email-and-verification-code login screen inside the hosting login activity. The
 * email field is prefilled from the "login_email" argument and linked to the code input view. On
 * submit, the activity validates the email and then the code, and passes an EmailCodeCredentials
 * to its loginHandler only when both checks pass. The host reference is captured in onCreate, so
 * the fragment must be attached to that activity type before submit can do anything.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitLoginFragmentEmailVerifyCodeBinding

class GameKitLoginVerifyCodeFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    /**
     * The binding is inflated lazily on first access from onCreateView and then kept, so later
     * view creations return the same root view.
     */
    private val loginFragmentEmailVerifyCodeBinding: GamekitLoginFragmentEmailVerifyCodeBinding by lazy {
        GamekitLoginFragmentEmailVerifyCodeBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the fragment is hosted by any other activity type, this cast throws.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return loginFragmentEmailVerifyCodeBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close button stays visible only when the activity's static isBack flag is set.
        if (!GameKitFragmentLoginActivity.isBack) {
            loginFragmentEmailVerifyCodeBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        // This event is logged every time the view is created, not just once per fragment.
        GAAnalytics.INSTANCE.logEvent("show_reg_challenge")
        with(loginFragmentEmailVerifyCodeBinding) {
            // If the argument is missing, the email field keeps whatever text it already has.
            arguments?.getString("login_email")?.let {
                gamekitVerifyEmail.setText(it)
            }
            gamekitVerificationcode.setEmailView(gamekitVerifyEmail)
            gamekitSubmit.setOnClickListener {
                check()
            }
        }
    }

    private fun check() {
        gameKitFragmentLoginActivity?.let {
            with(loginFragmentEmailVerifyCodeBinding) {
                val email = gamekitVerifyEmail.text?.trim().toString()
                // This return leaves check() entirely, so the code is checked only after the email
                // has passed.
                if (!it.checkEmail(email)) return
                val code = gamekitVerificationcode.verificationCode
                if (it.checkCode(code)) {
                    it.loginHandler(EmailCodeCredentials(email, code))
                }
            }
        } ?: merror("gameKitFragmentLoginActivity is null")
    }

}
