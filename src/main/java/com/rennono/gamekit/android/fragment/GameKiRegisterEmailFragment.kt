/*
 * Email registration screen hosted by GameKitFragmentLoginActivity. It uses
 * GameKitBridge.remoteConfig to choose between password registration and email verification-code
 * registration. onViewCreated shows the matching input and records the mode in type. It logs an
 * analytics event and shows the licence checkbox only for the MERGE licence type. The submit
 * button logs again, blocks on an unticked checkbox in MERGE mode, and calls register. register
 * validates the input through the host activity's check methods and passes credentials to its
 * registerHandler.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.EmailPasswordCredentials
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitRegistFragmentEmailBinding

class GameKiRegisterEmailFragment : GameKitBaseFragment() {

    /**
     * The binding is inflated without a parent on first use, and every later onCreateView returns
     * the same root.
     */
    private val registerFragmentEmailBinding by lazy {
        GamekitRegistFragmentEmailBinding.inflate(layoutInflater)
    }

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    /**
     * The default is "password" and it changes to "verification_code" only when remote config
     * allows verification. The value goes into both analytics events.
     */
    var type = "password"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment sits in any other activity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return registerFragmentEmailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val head = registerFragmentEmailBinding.gamekitFragmentHead
        // The close button stays visible only when the activity's shared isBack flag is true.
        if (!GameKitFragmentLoginActivity.isBack) {
            head.gamekitClose.visibility = View.GONE
        }
        val codeView = registerFragmentEmailBinding.gamekitVerificationcode
        val passwordView = registerFragmentEmailBinding.gamekitVerificationPassword
        val emailText = registerFragmentEmailBinding.gamekitInputEmail

        // With no remote config, neither input's visibility is touched and type stays "password".
        GameKitBridge.remoteConfig?.let {
            if (it.emailRegistrationVerifyAllowed) {
                passwordView.visibility = View.GONE
                codeView.visibility = View.VISIBLE
                codeView.setEmailView(emailText)
                type = "verification_code"
            } else {
                passwordView.visibility = View.VISIBLE
                codeView.visibility = View.GONE
            }
        }
        // The event is logged after type is decided, so it reports the chosen mode.
        GAAnalytics.INSTANCE.logEvent(
            "Dialog_reg_by_email",
            mapOf("type" to type)
        )

        val checkboxParent = registerFragmentEmailBinding.gamekitRegisterCheckboxParent
        val privacyTv = registerFragmentEmailBinding.gamekitRegisterPrivacy
        val protocol = resources.getString(R.string.gamekit_agree_read_policy)
        privacyTv.setContent(protocol)

        // Only the MERGE licence type shows the agreement checkbox. Any other type hides it, and
        // with no config the layout's own visibility stays.
        GameKitBridge.remoteConfig?.let {
            if (it.licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                checkboxParent.visibility = View.VISIBLE
            } else {
                checkboxParent.visibility = View.GONE
            }
        }

        registerFragmentEmailBinding.gamekitSubmit.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_email_confirm",mapOf("type" to type))
            // With no remote config the click is logged but register never runs.
            GameKitBridge.remoteConfig?.let {
                if (it.licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                    if (!registerFragmentEmailBinding.gamekitRegisterCheckbox.isChecked) {
                        ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                        val shake = AnimationUtils.loadAnimation(activity, R.anim.shake)
                        registerFragmentEmailBinding.gamekitRegisterCheckboxParent.startAnimation(
                            shake
                        )
                        // This returns from the click lambda only. It shakes the checkbox row and
                        // skips register.
                        return@setOnClickListener
                    }
                }
                register()
            }
        }
    }


    private fun register() {
        gameKitFragmentLoginActivity?.let { loginActivity ->
            val email = registerFragmentEmailBinding.gamekitInputEmail.text?.trim().toString()
            if (!loginActivity.checkEmail(email)) {
                return
            }
            val passwordInput = registerFragmentEmailBinding.gamekitInputPassword
            val codeView = registerFragmentEmailBinding.gamekitVerificationcode
            // The password path needs a config with verification not allowed. A null config falls
            // through to the code path below, even though onViewCreated then left type as
            // "password".
            if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig?.emailRegistrationVerifyAllowed != true) { // 密码注册
                GameKitBridge.remoteConfig?.passwordLevel?.let {
                    // The check sees the untrimmed text but the credentials get the trimmed one:
                    // "abc123 " is checked with its space and sent as "abc123".
                    if (loginActivity.checkPassword(
                            passwordInput.text.toString(),
                            it
                        )
                    ) {
                        loginActivity.registerHandler(
                            EmailPasswordCredentials(
                                email,
                                passwordInput.text?.trim().toString()
                            )
                        )
                    }
                } ?: merror("passwordLevel is null")
                // Password mode always stops here, whether the checks passed or not, so the code
                // path runs only in verification mode or with no config.
                return
            }
            // 邮件验证码注册
            if (loginActivity.checkCode(codeView.verificationCode)) {
                loginActivity.registerHandler(
                    EmailCodeCredentials(
                        email,
                        codeView.verificationCode
                    )
                )
            }
        }
    }


}
