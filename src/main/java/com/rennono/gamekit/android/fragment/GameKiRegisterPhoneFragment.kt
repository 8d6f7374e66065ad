package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.entities.PhoneCodeCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitRegistFragmentPhoneBinding

/**
 * Phone sign-up and code login: a code is sent to the number and the host logs in with it, which
 * creates the account on first use (the host then asks for a password). The number and country
 * code the host passed as arguments ("phonenumber", "countrycode") are filled in. Must be hosted by
 * GameKitFragmentLoginActivity.
 */
class GameKiRegisterPhoneFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    private val registerFragmentPhoneBinding by lazy {
        GamekitRegistFragmentPhoneBinding.inflate(layoutInflater)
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
        return registerFragmentPhoneBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_mobile")
        if (!GameKitFragmentLoginActivity.isBack) {
            registerFragmentPhoneBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        with(registerFragmentPhoneBinding) {
            gamekitPhonenumber.countryCode = arguments?.getString("countrycode").orEmpty()
            gamekitPhonenumber.phoneNumber = arguments?.getString("phonenumber").orEmpty()
            gamekitVerificationcode.setPhoneNumberView(gamekitPhonenumber)
            gamekitRegisterPrivacy.setContent(getString(R.string.gamekit_agree_read_policy))
            // As on the email sign-up, the agreement checkbox appears only for MERGE display.
            gamekitRegisterCheckboxParent.visibility =
                if (GameKitBridge.remoteConfig?.licenceShowConfig?.licenceShowType == LicenceShowType.MERGE) View.VISIBLE else View.GONE
            gamekitSubmit.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_mobile_confirm")
                if (gamekitRegisterCheckboxParent.visibility == View.VISIBLE && !gamekitRegisterCheckbox.isChecked) {
                    ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                    gamekitRegisterCheckboxParent.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake))
                    return@setOnClickListener
                }
                register()
            }
        }
    }

    private fun register() {
        gameKitFragmentLoginActivity?.let {
            val phoneNumberView = registerFragmentPhoneBinding.gamekitPhonenumber
            val code = registerFragmentPhoneBinding.gamekitVerificationcode.verificationCode
            if (!it.checkPhone(phoneNumberView.phoneNumber, phoneNumberView.countryCode) || !it.checkCode(code)) {
                return@let
            }
            // Joined with no separator, as on the phone login.
            it.loginHandler(PhoneCodeCredentials("${phoneNumberView.countryCode}${phoneNumberView.phoneNumber}", code))
        } ?: merror("gameKitFragmentLoginActivity is null")
    }
}
