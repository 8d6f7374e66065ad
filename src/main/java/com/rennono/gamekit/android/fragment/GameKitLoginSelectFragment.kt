/*
 * Builds the screen where a user picks how to log in, for GameKitFragmentLoginActivity. It chooses
 * one of three layouts (default, email-first or phone-first) from the remote config's recommended
 * platform, then hides each login option that PlatformFilter rejects. onCreate stores the host
 * activity, and onCreateView clears all three binding fields before inflating one layout.
 * onViewCreated reads the header and social buttons through getters that resolve to whichever
 * binding is set, so it depends on onCreateView having run first. In the email and phone layouts,
 * the Next button passes the typed address, or the number and country code, to the activity.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitFragmentHeadBinding
import com.oasis.sdk.databinding.GamekitLoginFragmentSelectBinding
import com.oasis.sdk.databinding.GamekitLoginFragmentSelectEmailBinding
import com.oasis.sdk.databinding.GamekitLoginFragmentSelectPhoneBinding

class GameKitLoginSelectFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    /**
     * After onCreateView at most one of these three bindings is non-null, chosen by
     * recommendLoginPlatform, and every layout-specific step below checks the matching field.
     */
    private var loginFragmentSelectBinding: GamekitLoginFragmentSelectBinding? = null
    private var loginFragmentSelectPhoneBinding: GamekitLoginFragmentSelectPhoneBinding? = null
    private var loginFragmentSelectEmailBinding: GamekitLoginFragmentSelectEmailBinding? = null

    /**
     * Only the binding inflated in onCreateView is non-null, so this resolves to that layout's
     * header. It is read anew each time, so a recreated view gets its own header.
     */
    private val fragmentHeadBinding: GamekitFragmentHeadBinding? get() = loginFragmentSelectBinding?.gamekitFragmentHead ?: loginFragmentSelectPhoneBinding?.gamekitFragmentHead ?: loginFragmentSelectEmailBinding?.gamekitFragmentHead

    /**
     * Same rule as the header: it resolves to whichever layout was inflated, read anew each time.
     */
    private val gamekitLoginStyleSelectorFacebook: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorFacebook ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorFacebook ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorFacebook
    /**
     * Each getter tries the email binding, then phone, then default; since onCreateView leaves one
     * set, the order does not change the result, and a null means no view exists to change.
     */
    private val gamekitLoginStyleSelectorGoogle: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorGoogle ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorGoogle ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorGoogle
    private val gamekitLoginStyleSelectorLine: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorLine ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorLine ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorLine
    private val gamekitLoginStyleSelectorVk: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorVk ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorVk ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorVk
    private val gamekitLoginStyleSelectorTwitter: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorTwitter ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorTwitter ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorTwitter
    private val gamekitLoginStyleSelectorQooApp: Button? get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorQooapp ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorQooapp ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorQooapp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is unchecked, so hosting this fragment in any other activity throws
        // ClassCastException here.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A recreated view may take another layout: only the binding inflated now stays set.
        loginFragmentSelectBinding = null
        loginFragmentSelectPhoneBinding = null
        loginFragmentSelectEmailBinding = null
        // With no remote config the default layout is used; with a config, EMAIL and PHONE get
        // their own layouts and any other value, including a null platform, falls back to the
        // default.
        return if (GameKitBridge.remoteConfig == null) {
            loginFragmentSelectBinding = GamekitLoginFragmentSelectBinding.inflate(layoutInflater)
            loginFragmentSelectBinding?.root
        } else {
            when (GameKitBridge.remoteConfig?.recommendLoginPlatform) {
                RevealedPlatform.EMAIL -> {
                    loginFragmentSelectEmailBinding = GamekitLoginFragmentSelectEmailBinding.inflate(layoutInflater)
                    loginFragmentSelectEmailBinding?.root
                }
                RevealedPlatform.PHONE -> {
                    loginFragmentSelectPhoneBinding = GamekitLoginFragmentSelectPhoneBinding.inflate(layoutInflater)
                    loginFragmentSelectPhoneBinding?.root
                }
                else -> {
                    loginFragmentSelectBinding = GamekitLoginFragmentSelectBinding.inflate(layoutInflater)
                    loginFragmentSelectBinding?.root
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on every view creation, so a recreated view logs the event again.
        GAAnalytics.INSTANCE.logEvent("Dialog_new_account")
        // The close button stays visible only when isBack is true.
        if (!GameKitFragmentLoginActivity.isBack) {
            fragmentHeadBinding?.gamekitClose?.visibility = View.GONE
        }

        // A false result from PlatformFilter.filter means the platform is not offered, and its
        // button is set to GONE; a true result leaves the layout's own visibility in place.
        if (!PlatformFilter.filter(RevealedPlatform.GOOGLE)) {
            gamekitLoginStyleSelectorGoogle?.visibility = View.GONE
        }

        if (!PlatformFilter.filter(RevealedPlatform.FACEBOOK)) {
            gamekitLoginStyleSelectorFacebook?.visibility = View.GONE
        }

        if (!PlatformFilter.filter(RevealedPlatform.VK)) {
            gamekitLoginStyleSelectorVk?.visibility = View.GONE
        }

        if (!PlatformFilter.filter(RevealedPlatform.LINE)) {
            gamekitLoginStyleSelectorLine?.visibility = View.GONE
        }

        if (!PlatformFilter.filter(RevealedPlatform.QOOAPP)) {
            gamekitLoginStyleSelectorQooApp?.visibility = View.GONE
        }

        if (!PlatformFilter.filter(RevealedPlatform.TWITTER)) {
            gamekitLoginStyleSelectorTwitter?.visibility = View.GONE
        }


        // With no config the default layout was inflated, so this branch does the same checks as
        // the else branch of the when below.
        if (GameKitBridge.remoteConfig == null) {
            if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                // These two views are looked up through the activity's hierarchy, not a binding;
                // if findViewById returns null, the safe calls skip the change.
                gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
            }
            if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                // Only the default binding is set in this branch, so this is the one email view
                // that can be hidden.
                loginFragmentSelectBinding?.gamekitLoginWithEmail?.visibility = View.GONE
            }
        } else {
            when (GameKitBridge.remoteConfig?.recommendLoginPlatform) {
                // In the email-first layout, email is the main input, so only the phone option
                // goes through the filter here.
                RevealedPlatform.EMAIL -> {
                    if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
                    }
                    loginFragmentSelectEmailBinding?.gamekitNext?.setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                        // The field text is read when Next is tapped, not when the listener is
                        // set, so the latest input is sent.
                        gameKitFragmentLoginActivity?.toLoginEmail("${loginFragmentSelectEmailBinding?.gamekitInputEmail?.text}")
                    }
                }
                // In the phone-first layout the email option is filtered instead, and Next reads
                // the phone input widget.
                RevealedPlatform.PHONE -> {
                    if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                        loginFragmentSelectPhoneBinding?.gamekitLoginWithEmail?.visibility = View.GONE
                    }
                    loginFragmentSelectPhoneBinding?.gamekitNext?.setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                        // If the phone input is null, let skips the call and the tap only logs the
                        // event.
                        loginFragmentSelectPhoneBinding?.gamekitPhonenumber?.let {
                            gameKitFragmentLoginActivity?.toLoginPhone(it.phoneNumber, it.countryCode)
                        }
                    }
                }
                else -> {
                    // Covers a null or any other recommended platform, matching the default layout
                    // that onCreateView inflated for those values.
                    if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
                    }
                    if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                        loginFragmentSelectBinding?.gamekitLoginWithEmail?.visibility = View.GONE
                    }
                }
            }
        }
    }
}
