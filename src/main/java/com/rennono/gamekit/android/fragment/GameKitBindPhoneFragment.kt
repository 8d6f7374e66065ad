/*
 * Lets a player bind a phone number to their account. When submitted, the input is checked by the
 * host activity, then sent as a verification-code connect request through
 * GameKitBridge.baseGameKit. A loading overlay stays up until the request settles. The launcher
 * handles a started activity's return: it resolves the host activity's pending promise with the
 * current player and then closes the host.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts

import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.LoginView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.entities.PhoneCodeCredentials
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.databinding.GamekitBindFragmentPhoneBinding

internal class GameKitBindPhoneFragment : GameKitBaseFragment() {
    /**
     * Inflated lazily on first access, so onCreateView and every later read share this single
     * binding and root view.
     */
    private val bindFragmentPhoneBinding by lazy {
        GamekitBindFragmentPhoneBinding.inflate(
            layoutInflater
        )
    }

    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The unchecked cast throws if the fragment is hosted by any other activity, so it may
        // only be attached to GameKitFragmentBindActivity.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return bindFragmentPhoneBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 打开“绑定手机页面”Ga事件记录
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile")

        val codeView = bindFragmentPhoneBinding.gamekitVerificationcode
        val phoneNumberView: PhoneNumberView = bindFragmentPhoneBinding.gamekitPhonenumber

        codeView.setPhoneNumberView(phoneNumberView)
        bindFragmentPhoneBinding.gamekitSubmit.setOnClickListener { submit() }
    }

    /** event */
    private fun submit() {
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile_LinkNow")

        val phoneNumberView = bindFragmentPhoneBinding.gamekitPhonenumber
        val codeView = bindFragmentPhoneBinding.gamekitVerificationcode


        // With no host activity nothing happens, and return@run only leaves this lambda, so a
        // failed phone or code check skips bindHandler.
        gameKitFragmentBindActivity?.run {
            if (!checkPhone(
                    phoneNumberView.phoneNumber,
                    phoneNumberView.countryCode
                ) || !checkCode(codeView.verificationCode)
            ) {
                return@run
            }

            // Country code and number are joined with no separator, e.g. "86" and "5551234" become
            // "865551234".
            bindHandler(
                PhoneCodeCredentials(
                    "${phoneNumberView.countryCode}${phoneNumberView.phoneNumber}",
                    codeView.verificationCode
                )
            )
        }
    }

    /** handler */
    private fun bindHandler(platformCredentials: PlatformCredentials) {
        val phoneNumberView = bindFragmentPhoneBinding.gamekitPhonenumber
        val codeView = bindFragmentPhoneBinding.gamekitVerificationcode

        // If baseGameKit is null, no focus change, overlay or request takes place.
        GameKitBridge.baseGameKit?.run {
            // clear focus, close keyboard
            codeView.clearFocus()

            // show loading
            gameKitFragmentBindActivity?.isShowLoadingOverlay(true)

            // Success goes to bindResultHandler and failure to bindFailureHandler. eventually runs
            // after either, so the overlay shown above is always hidden once the request settles.
            connect(
                platform = Platform.VERIFICATION_CODE,
                platformCredentials = platformCredentials
            ).then(
                bindResultHandler(
                    baseGameKit = this,
                    fragment = this@GameKitBindPhoneFragment,
                    codeView = codeView,
                    phoneNumberView
                )
            ).otherwise(
                bindFailureHandler
            ).eventually {
                // hide loading
                gameKitFragmentBindActivity?.isShowLoadingOverlay(false)

                mdebug(LoginView.TAG + " ->bindHandlerResult eventually")
            }
        }
    }

    /**
     * Registered as a property initializer, so it happens before the fragment is created, as
     * AndroidX requires. The returned result itself is ignored.
     */
    internal val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        GameKitBridge.baseGameKit?.currentPlayer?.also {
            // Resolves only an initialized promise that is still PENDING, so an already settled
            // promise is never resolved again. Nothing is resolved when there is no current
            // player.
            if (GameKitFragmentBindActivity.isActivityPromiseInitialized()) {
                GameKitFragmentBindActivity.activityPromise
                    ?.takeIf { it.state == PromiseInterface.PromiseState.PENDING }
                    ?.resolve(it)
            }
        }

        // Finishes the host in every case, whether or not the promise was resolved.
        gameKitFragmentBindActivity?.finish()
    }

}
