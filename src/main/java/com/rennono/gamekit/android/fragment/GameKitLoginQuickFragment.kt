package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitLoginFragmentQuickBinding

/**
 * Quick-login screen: one button plays at once as a guest (device login), the other opens the
 * full choice of login methods. Must be hosted by GameKitFragmentLoginActivity.
 */
class GameKitLoginQuickFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    private val loginFragmentQuickBinding by lazy {
        GamekitLoginFragmentQuickBinding.inflate(layoutInflater)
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
        return loginFragmentQuickBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_quick_login")
        if (!GameKitFragmentLoginActivity.isBack) {
            loginFragmentQuickBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        // The host's click handler does the device login and logs the choice.
        loginFragmentQuickBinding.gamekitQuickPlay.setOnClickListener {
            gameKitFragmentLoginActivity?.buttonOnClick(it)
        }
        loginFragmentQuickBinding.gamekitLoginSelect.setOnClickListener {
            gameKitFragmentLoginActivity?.toLoginSelect()
        }
    }
}
