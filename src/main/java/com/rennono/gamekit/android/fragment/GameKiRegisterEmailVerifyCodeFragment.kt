package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.entities.EmailPasswordAndCodeCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitLoginFragmentEmailVerifyCodeBinding

/**
 * The challenge step of email registration: the server asked for proof of the address, so a code
 * is sent to it and the registration is resubmitted with the email and password the host passed
 * as arguments ("register_email", "password") and the code. Must be hosted by
 * GameKitFragmentLoginActivity.
 */
class GameKiRegisterEmailVerifyCodeFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    private val registerEmailVerifyCodeBinding: GamekitLoginFragmentEmailVerifyCodeBinding by lazy {
        GamekitLoginFragmentEmailVerifyCodeBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return registerEmailVerifyCodeBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!GameKitFragmentLoginActivity.isBack) {
            registerEmailVerifyCodeBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        GAAnalytics.INSTANCE.logEvent("show_reg_challenge")
        with(registerEmailVerifyCodeBinding) {
            // The address is the one being registered, so it cannot be changed here.
            gamekitVerifyEmail.setText(arguments?.getString("register_email").orEmpty())
            gamekitVerifyEmail.isEnabled = false
            gamekitVerificationcode.setEmailView(gamekitVerifyEmail)
            gamekitSubmit.setOnClickListener { submit() }
        }
    }

    private fun submit() {
        gameKitFragmentLoginActivity?.let {
            val code = registerEmailVerifyCodeBinding.gamekitVerificationcode.verificationCode
            if (it.checkCode(code)) {
                it.registerEmailVerifyCodeHandler(
                    EmailPasswordAndCodeCredentials(
                        arguments?.getString("register_email").orEmpty(),
                        arguments?.getString("password").orEmpty(),
                        code
                    )
                )
            }
        } ?: merror("gameKitFragmentLoginActivity is null")
    }
}
