/*
 * Shows the most recent saved login account and lets the user log in with it, pick another saved
 * account from a drop-down, or go to the login-method chooser. onViewCreated wires the buttons and
 * back handling, then getLoginHistory asks GameKitBridge.baseGameKit for the saved accounts. When
 * that request settles, work moves to the UI thread: the first entry is shown through
 * setCurrentUI, and with more than one entry an adapter is built for the popup that showHistory
 * opens. currentHistory is the state the submit button reads, and it stays null until the history
 * arrives, so a tap before then does nothing.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.adapter.LoginHistoryListAdapter
import com.rennono.gamekit.android.adapter.OnItemClickListener
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PhoneUtil
import com.rennono.gamekit.android.utils.ThemeUtil
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.LoginHistory
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.databinding.GamekitLoginFragmentHistoryBinding

class GameKitLoginHistoryFragment: GameKitBaseFragment() {

    /**
     * The entry shown on screen and logged in by submit; only setCurrentUI assigns it.
     */
    private var currentHistory: LoginHistory? = null
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    private val loginFragmentHistoryBinding by lazy {
        GamekitLoginFragmentHistoryBinding.inflate(layoutInflater)
    }
    private var adapter: LoginHistoryListAdapter? = null
    private var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * Defaults to true and is overwritten in onCreate from the launching intent's "isBack" extra,
     * which also defaults to true.
     */
    private var isBack: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the host to be GameKitFragmentLoginActivity; the cast throws otherwise.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
        isBack = (activity as GameKitFragmentLoginActivity).intent.getBooleanExtra("isBack",true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return loginFragmentHistoryBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        // Uses the activity's shared isBack flag rather than the intent-derived field that the
        // back callback reads.
        if (!GameKitFragmentLoginActivity.isBack){
            loginFragmentHistoryBinding.gamekitFragmentHead.gamekitBack.visibility=View.GONE
            loginFragmentHistoryBinding.gamekitFragmentHead.gamekitClose.visibility=View.GONE
        }
        loginFragmentHistoryBinding.gamekitSubmit.apply {
            setOnClickListener {
                mdebug("buttonOnClick -> R.id.gamekit_submit ")
                currentHistory?.let { loginHistory ->
                    GAAnalytics.INSTANCE.logEvent(
                        "Dialog_switch_account_login_button",
                        mapOf("login_method" to loginHistory.platform.platform)
                    )
                    // If the chosen entry is the player already signed in and not expired, only a
                    // toast is shown and no login is started.
                    GameKitBridge.baseGameKit?.currentPlayer?.let { player ->
                        if (player.platform == loginHistory.platform &&
                            player.playerId == loginHistory.playerId &&
                            !player.isExpired()
                        ) {
                            ToastUtil.showL(com.oasis.sdk.R.string.gamekit_switch_other_account)
                            return@setOnClickListener
                        }
                    }
                    gameKitFragmentLoginActivity?.loginByLoginHistory(loginHistory)
                }
            }
        }

        loginFragmentHistoryBinding.gamekitLoginSelect.apply {
            setOnClickListener {
                mdebug("buttonOnClick -> R.id.gamekit_login_select ")
                GAAnalytics.INSTANCE.logEvent("Dialog_switch_account_other_account")
                gameKitFragmentLoginActivity?.toLoginSelect()
            }
        }
        getLoginHistory()
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            // Back navigation is swallowed unless the launching intent allows it
            override fun handleOnBackPressed() {
                if (isBack) {
                    // The callback disables itself before re-dispatching; otherwise the dispatcher
                    // would pick this same callback again instead of the next handler or the
                    // activity default.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        onBackPressedCallback?.let {
            // Bound to viewLifecycleOwner, so the callback is dropped with the view; onDestroyView
            // also removes it explicitly.
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                it
            )
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
       onBackPressedCallback?.remove()
    }


    /**
     * login history
     */
    private fun getLoginHistory() {
        GameKitBridge.baseGameKit?.let {
            // Filled by the then handler and read by the eventually handler.
            val loginHistories = ArrayList<LoginHistory>()
            val historyAccounts = it.historyAccounts
            historyAccounts.then { _, result ->
                (result as? List<*>)?.filterIsInstance<LoginHistory>()?.let { histories ->
                    loginHistories.addAll(histories)
                }
            }
            historyAccounts.otherwise { _, error ->
                merror("getHistoryAccounts failed: $error")
            }
            historyAccounts.eventually {
                // runOnUiThread is used because this block touches views; activity?.let skips all
                // of it once the fragment is detached.
                gameKitFragmentLoginActivity?.runOnUiThread {
                    activity?.let {
                        GAAnalytics.INSTANCE.logEvent(
                            "Dialog_switch_account_open",
                            mapOf("accounts_num" to loginHistories.size.toString())
                        )
                        // With 3 entries, the first is shown and a fourth "other account" row is
                        // appended for the drop-down. With 1 entry, it is shown but no adapter or
                        // click listener is set, so there is no drop-down. With 0 entries,
                        // currentHistory stays null.
                        if (loginHistories.size > 0) {
                            setCurrentUI(loginHistories.first())
                            if (loginHistories.size > 1) {
                                // Sentinel row: showHistory recognises uuid "0" as "choose another
                                // login method" rather than a real account.
                                val loginHistory = LoginHistory(playerId = "", platform = RevealedPlatform.DEVICE, uuid = "0")
                                loginHistories.add(loginHistory)
                                adapter = LoginHistoryListAdapter(it, loginHistories)
                                loginFragmentHistoryBinding.gamekitHistoryCurrent.setOnClickListener {
                                    showHistory()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setCurrentUI(loginHistory: LoginHistory) {
        currentHistory=loginHistory
        val suffix = loginHistory.platform.platform
        // For a non-device platform whose string is "x", the drawable looked up is
        // "gamekit_common_logo_x".
        val resourceName = if (RevealedPlatform.DEVICE == loginHistory.platform) {
            "gamekit_float_icon"
        } else {
            "gamekit_common_logo_$suffix"
        }
        this@GameKitLoginHistoryFragment.activity?.resources?.let {
            val id = it.getIdentifier(resourceName, "drawable", activity?.packageName)
            // getIdentifier returns 0 when no such drawable exists, and in that case the icon's
            // background is left unchanged.
            if (id != 0) {
                loginFragmentHistoryBinding.gamekitLoginHistoryIcon.background =
                    activity?.let { activity ->
                        ContextCompat.getDrawable(activity, id)
                    }
            }
        }

        loginFragmentHistoryBinding.gamekitLoginHistoryAccount.text = getDisplayName(loginHistory)
        val player = GameKitBridge.baseGameKit?.currentPlayer
        // The "logged in" label appears only when this entry matches the current unexpired player,
        // using the same test as the submit handler.
        var show = false
        if (player != null && player.platform == loginHistory.platform && player.playerId == loginHistory.playerId && !player.isExpired()) {
            show = true
        }
        loginFragmentHistoryBinding.gamekitLoginHistoryRecentDate.visibility =
            if (show) View.VISIBLE else View.GONE
        if (show) {
            loginFragmentHistoryBinding.gamekitLoginHistoryRecentDate.text =
                activity?.resources?.getString(com.oasis.sdk.R.string.gamekit_loggined)
        }
    }

    /**
     * Device entries always show the guest label. QOOAPP entries fall back to it when the nickname
     * is empty or the literal text "null". Phone entries are formatted by PhoneUtil, and all
     * others show the raw nickname.
     */
    private fun getDisplayName(loginHistory: LoginHistory): String? {
        return when (loginHistory.platform) {
            RevealedPlatform.DEVICE -> {
                activity?.resources?.getString(com.oasis.sdk.R.string.gamekit_guest)
            }
            RevealedPlatform.QOOAPP -> {
                if (loginHistory.nickname.isEmpty() || "null" == loginHistory.nickname.trim()) {
                    activity?.resources?.getString(com.oasis.sdk.R.string.gamekit_guest)
                } else {
                    loginHistory.nickname
                }
            }
            RevealedPlatform.PHONE -> {
                PhoneUtil.phoneFormat(loginHistory.nickname)
            }
            else -> loginHistory.nickname
        }
    }

    private fun showHistory() {
        // Inflated without a parent so the popup's WRAP_CONTENT size comes from the layout itself.
        val view = LayoutInflater.from(activity)
            .inflate(com.oasis.sdk.R.layout.gamekit_pop_login_history, null, false)
        view.findViewById<ListView>(com.oasis.sdk.R.id.gamekit_history_list).apply {
            adapter = this@GameKitLoginHistoryFragment.adapter
        }
        ThemeUtil.refreshAllView(view)
        // The last argument makes the popup focusable.
        val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // The listener is re-set on each opening so that it captures this popup and can dismiss it
        // after any row is tapped.
        adapter?.setOnItemClickListener(object : OnItemClickListener<LoginHistory> {
            override fun onItemClick(v: View?, data: LoginHistory) {
                if (data.uuid == "0") {
                    GAAnalytics.INSTANCE.logEvent("Dialog_switch_account_drop_down_other_account")
                    gameKitFragmentLoginActivity?.toLoginSelect()
                } else {
                    setCurrentUI(data)
                }
                popupWindow.dismiss()
            }
        })
        // The negative y offset lifts the popup by 64dp from the usual position just below the
        // anchor. At a density of 2, that is 128 px, so the list overlaps the current-account row.
        popupWindow.showAsDropDown(
            loginFragmentHistoryBinding.gamekitHistoryCurrent,
            0,
            -(resources.getDimension(com.oasis.sdk.R.dimen.gamekit_dimen_64dp).toInt())
        )
    }
}
