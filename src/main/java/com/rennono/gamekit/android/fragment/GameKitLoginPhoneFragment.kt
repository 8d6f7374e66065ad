/*
 * Collects a phone number and password and submits them as PhonePasswordCredentials through the
 * host login activity. The country code and number are prefilled from the "countrycode" and
 * "phonenumber" arguments. The code link passes the current values to toRegisterPhone. login
 * validates through the activity's checkPhone and checkPassword and stops at the first failure.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.entities.PhonePasswordCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitLoginFragmentPhoneBinding

/**
 * phone password login fragment
 */
class GameKitLoginPhoneFragment: GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    private val loginFragmentPhoneBinding by lazy {
        GamekitLoginFragmentPhoneBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return loginFragmentPhoneBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
         super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd")
        // Only the close button is hidden here; this layout's back button is not touched.
        if (!GameKitFragmentLoginActivity.isBack){
            loginFragmentPhoneBinding.gamekitFragmentHead.gamekitClose.visibility=View.GONE
        }
        val gamekitPhonenumber=loginFragmentPhoneBinding.gamekitPhonenumber
        val gamekitLoginCode=loginFragmentPhoneBinding.gamekitLoginCode
        // When an argument is missing, toString on null puts the text "null" into the field.
        gamekitPhonenumber.countryCode= arguments?.getString("countrycode").toString()
        gamekitPhonenumber.phoneNumber= arguments?.getString("phonenumber").toString()
        gamekitLoginCode.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_switchtocode")
            (activity as GameKitFragmentLoginActivity).toRegisterPhone(gamekitPhonenumber.phoneNumber,gamekitPhonenumber.countryCode)
        }
        loginFragmentPhoneBinding.gamekitSubmit.setOnClickListener {
            login()
        }
    }

    private fun login() {
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_confirm")
        gameKitFragmentLoginActivity?.let {
          val  gamekitPhonenumber = loginFragmentPhoneBinding.gamekitPhonenumber
            val  gamekitInputPassword = loginFragmentPhoneBinding.gamekitInputPassword
            // checkPassword sees the trimmed text, which is what gets sent.
            if (!it.checkPhone(gamekitPhonenumber.phoneNumber, gamekitPhonenumber.countryCode) || !it.checkPassword(
                    gamekitInputPassword.text?.trim().toString())) {
                // return@let yields Unit, which is non-null, so the ?: branch below runs only when
                // the activity reference is null.
                return@let
            }

            // The country code is prefixed directly with no separator: "44" and "7700900123"
            // become "447700900123".
            val phoneNumber: String = gamekitPhonenumber.countryCode + gamekitPhonenumber.phoneNumber
            val password: String = gamekitInputPassword.text?.trim().toString()
            // The password is trimmed, matching the value checkPassword validated.
            it.loginHandler(PhonePasswordCredentials(phoneNumber, password))
        } ?: run {
            merror("gameKitFragmentLoginActivity is null")
        }
    }

}
