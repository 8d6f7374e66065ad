/*
 * Shows the email-binding form and, on submit, has the host activity validate the email and code,
 * then calls baseGameKit.connect with a VERIFICATION_CODE credential built from them. The host's
 * loading overlay is shown before the request and hidden in eventually, while bindResultHandler
 * and bindFailureHandler take the two outcomes. The launcher is a separate path: when the launched
 * screen returns, it resolves the host's shared activityPromise with the current player if that
 * promise is still pending, then finishes the host.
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
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.databinding.GamekitBindFragmentEmailBinding

/**
 * Email-binding screen: a code is sent to the address and the email with the code is connected to
 * the current account. Must be hosted by GameKitFragmentBindActivity.
 */
class GameKitBindEmailFragment : GameKitBaseFragment() {

    /**
     * Inflated lazily on first access, which is onCreateView, and the same binding is returned as
     * the fragment's root.
     */
    private val bindFragmentEmailBinding by lazy {
        GamekitBindFragmentEmailBinding.inflate(layoutInflater)
    }

    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws when the fragment sits in any other activity; the kept reference serves
        // the checks, the overlay and finish.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return bindFragmentEmailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_link_email")
        bindFragmentEmailBinding.gamekitVerificationcode.setEmailView(bindFragmentEmailBinding.gamekitInputEmail)
        bindFragmentEmailBinding.gamekitSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        GAAnalytics.INSTANCE.logEvent("Dialog_link_email_LinkNow")
        val emailView = bindFragmentEmailBinding.gamekitInputEmail
        val codeView = bindFragmentEmailBinding.gamekitVerificationcode
        // Without a host nothing is validated or sent.
        val bindActivity = gameKitFragmentBindActivity ?: return
        val email = emailView.text.toString().trim()
        // The || short-circuits, so checkCode runs only when checkEmail passes; either returning
        // false ends the submit before the overlay appears.
        if (!bindActivity.checkEmail(email) || !bindActivity.checkCode(codeView.verificationCode)) {
            return
        }
        codeView.clearFocus()
        bindActivity.isShowLoadingOverlay(true)
        GameKitBridge.baseGameKit.run {
            connect(
                platform = Platform.VERIFICATION_CODE,
                platformCredentials = EmailCodeCredentials(email, codeView.verificationCode)
            ).then(
                bindResultHandler(
                    baseGameKit = this,
                    fragment = this@GameKitBindEmailFragment,
                    codeView = codeView,
                    emailView
                )
            ).otherwise(
                bindFailureHandler
            ).eventually {
                // Read through the field with a safe call, because this runs after connect has
                // settled and the fragment's host may be gone by then.
                gameKitFragmentBindActivity?.isShowLoadingOverlay(false)
                mdebug(LoginView.TAG + " ->bindHandlerResult eventually")
            }
        }
    }

    /**
     * Settles the host's promise with the current player once the set-password screen returns,
     * and closes the host.
     */
    internal val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        GameKitBridge.baseGameKit.currentPlayer?.also {
            // The flag is read first so activityPromise is only touched once the host has set it;
            // takeIf then leaves an already settled promise alone.
            if (GameKitFragmentBindActivity.isActivityPromiseInitialized()) {
                GameKitFragmentBindActivity.activityPromise
                    .takeIf { it.state == PromiseInterface.PromiseState.PENDING }
                    ?.resolve(it)
            }
        }
        // The host is finished even when no player is signed in and the promise stays unsettled.
        gameKitFragmentBindActivity?.finish()
    }
}
