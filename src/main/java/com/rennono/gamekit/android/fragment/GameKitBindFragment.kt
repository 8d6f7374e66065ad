/*
 * Shows which login platforms are linked to the player's account and offers buttons for linking
 * the rest. Each time the fragment starts, getAccountInfo fetches the connected platforms from
 * GameKitBridge.baseGameKit while the host activity shows a loading overlay. refreshUI then
 * rebuilds the screen from the result on the UI thread. Email and phone use fixed rows in the
 * layout; every other platform gets an inflated button, placed in the connected or unconnected
 * section depending on whether its uuid is empty. The host must be a GameKitFragmentBindActivity,
 * which runs the binding flow when a button is tapped.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import com.oasis.sdk.databinding.GamekitBindFragmentBinding

class GameKitBindFragment : GameKitBaseFragment() {
    /**
     * Assigned in onCreate, where the cast throws if the hosting activity is of any other type, so
     * after onCreate this is not null.
     */
    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    /**
     * Inflated on first access with no parent, so every onCreateView returns the same root and
     * refreshUI edits that one view tree.
     */
    private val bindFragmentBinding by lazy { GamekitBindFragmentBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return bindFragmentBinding.root
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen after a binding flow fetches the list
        // again and redraws it.
        getAccountInfo()
    }

    fun getAccountInfo() {
        // Without a game kit instance the method returns silently: no overlay is shown and the
        // views keep whatever a previous refresh left.
        val baseGameKit = GameKitBridge.baseGameKit ?: return
        val bindActivity = gameKitFragmentBindActivity ?: run {
            merror("gameKitFragmentBindActivity is null")
            return
        }
        bindActivity.isShowLoadingOverlay(true)
        // Filled by then and read by eventually. If the fetch fails, it stays empty, so refreshUI
        // adds no platform buttons and hides both sections, and the player is told of the failure.
        var platformConnections: MutableList<PlatformConnectionInfo> = mutableListOf()
        val promise = baseGameKit.fetchConnectedPlatforms()
        // The result replaces the list instead of adding to it, so what is drawn is exactly the
        // fetched set.
        promise.then { userPlatformConnects ->
            platformConnections = userPlatformConnects.toMutableList()
        }
        // eventually still removes the overlay and refreshes the UI after a failure.
        promise.otherwise { _ ->
            ToastUtil.showL(R.string.gamekit_reason_network_error)
        }
        promise.eventually {
            bindActivity.run {
                isShowLoadingOverlay(false)
                // The overlay is hidden directly, but refreshUI is posted with runOnUiThread
                // because it changes views.
                runOnUiThread {
                    refreshUI(platformConnections)
                    mdebug("getUserPlatformConnects -> otherwise -> GameKitBindFragment.isVisible=${this@GameKitBindFragment.isVisible}")
                }
            }
        }
    }

    /**
     * 动态更新平台登录按钮
     */
    private fun refreshUI(platformConnections: List<PlatformConnectionInfo>) {
        // Logged on every refresh, including one that follows a failed fetch.
        GAAnalytics.INSTANCE.logEvent("Dialog_link")
        with(bindFragmentBinding) {
            //始终先清空，再绑定刷新
            gamekitConnectedContent.removeAllViews()
            gamekitUnconnectedContent.removeAllViews()

            // An entry's uuid decides its state: empty means not linked yet, so a tap starts
            // binding; non-empty means linked, so the nickname is shown instead.
            for (userPlatformConnect in platformConnections) {
                gameKitFragmentBindActivity?.let { activity ->
                    when (userPlatformConnect.platform) {
                        RevealedPlatform.EMAIL -> {
                            if (TextUtils.isEmpty(userPlatformConnect.uuid)) {
                                gamekitBindEmail.text = activity.getString(R.string.gamekit_connect_email)
                                gamekitLoginWithEmail.run {
                                    setOnClickListener {
                                        GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to "email_large_button"))
                                        activity.toBindEmail()
                                    }
                                }
                            } else {
                                gamekitBindEmail.text = userPlatformConnect.nickname
                                gamekitLoginWithEmail.run {
                                    // The fixed rows are not cleared by removeAllViews, so an
                                    // empty listener replaces the binding listener that an earlier
                                    // refresh may have set on a now-linked row.
                                    setOnClickListener { }
                                }
                            }
                        }
                        RevealedPlatform.PHONE -> {
                            if (TextUtils.isEmpty(userPlatformConnect.uuid)) {
                                gamekitBindPhone.text = activity.getString(R.string.gamekit_connect_phone)
                                gamekitLoginWithPhoneLayout.run {
                                    setOnClickListener {

                                        GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to "mobile_large_button"))
                                        activity.toBindPhone()
                                    }
                                }
                            } else {
                                gamekitBindPhone.text = userPlatformConnect.nickname
                                gamekitLoginWithPhoneLayout.run {
                                    setOnClickListener { }
                                }
                            }
                        }
                        else -> {
                            //动态生成第三方登录控件按钮
                            val view: View = LayoutInflater.from(this@GameKitBindFragment.activity).inflate(R.layout.gamekit_platform_button, null)
                            // Compares DEVICE with the entry's platform. DEVICE uses the float
                            // icon, and any other platform builds a name from its platform string;
                            // a string "xyz" would give "gamekit_common_logo_xyz".
                            val imgName = when (RevealedPlatform.DEVICE) {
                                userPlatformConnect.platform -> "gamekit_float_icon"
                                else -> "gamekit_common_logo_${userPlatformConnect.platform.platform}"
                            }
                            // getIdentifier returns 0 when no drawable has that name, and the
                            // button then keeps the background from its layout.
                            val imgId = resources.getIdentifier(imgName, "drawable", activity.packageName)
                            view.findViewById<Button>(R.id.gamekit_platfrom_button).run {
                                if (imgId != 0) {
                                    background = ContextCompat.getDrawable(activity, imgId)
                                }
                                if (TextUtils.isEmpty(userPlatformConnect.uuid)) {
                                    // Before the view is added, childCount is the number of
                                    // buttons already in the row. The first button gets no left
                                    // margin and each later one gets a 12dp gap. The margin is set
                                    // even if the filter below rejects the platform, in which case
                                    // the view is not added.
                                    if (gamekitUnconnectedContent.childCount >= 1) {
                                        val layoutParams = layoutParams as LinearLayout.LayoutParams
                                        layoutParams.leftMargin = (activity.resources.getDimension(R.dimen.gamekit_dimen_12dp)).toInt()
                                        this.layoutParams = layoutParams
                                    }
                                    setOnClickListener {
                                        GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to userPlatformConnect.platform.platform))
                                        activity.toConnectPage(userPlatformConnect.platform)
                                    }
                                    // Only platforms accepted by PlatformFilter get a button, so a
                                    // rejected platform appears in neither section.
                                    if (PlatformFilter.filter(userPlatformConnect.platform)) {
                                        gamekitUnconnectedContent.addView(view)
                                    }
                                } else {
                                    // Same spacing rule as the unconnected row, counted against
                                    // the connected row's own children.
                                    if (gamekitConnectedContent.childCount >= 1) {
                                        val layoutParams = layoutParams as LinearLayout.LayoutParams
                                        layoutParams.leftMargin = (activity.resources.getDimension(R.dimen.gamekit_dimen_12dp)).toInt()
                                        this.layoutParams = layoutParams
                                    }
                                    if (PlatformFilter.filter(userPlatformConnect.platform)) {
                                        gamekitConnectedContent.addView(view)
                                    }
                                }
                            }
                        }
                    }
                } ?: run {
                    // Logged once for each entry while the host reference is null, and nothing is
                    // drawn for that entry.
                    merror("gameKitFragmentBindActivity is null")
                }
            }

            //如果不存在手机登录就隐藏
            if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                // Hidden when PHONE is filtered out, even if the fetch returned a phone entry;
                // this code never sets the row back to visible.
                gamekitLoginWithPhoneLayout.visibility = View.GONE
            }
            // An empty section is hidden entirely rather than shown with no buttons, and shown
            // again once a later refresh fills it.
            gamekitConnectedParent.visibility = if (gamekitConnectedContent.childCount <= 0) View.GONE else View.VISIBLE
            // Both checks run after the loop, so they count only the buttons that passed the
            // filter in this refresh.
            gamekitUnconnectedParent.visibility = if (gamekitUnconnectedContent.childCount <= 0) View.GONE else View.VISIBLE
            // The divider shows only when both the connected and the unconnected section have at
            // least one button.
            gamekitBindDivider.visibility =
                if (gamekitConnectedContent.childCount <= 0 || gamekitUnconnectedContent.childCount <= 0) View.GONE else View.VISIBLE
        }
    }
}
