/*
 * Implements KTPlayInterface as thin forwarders: three methods register callbacks for status
 * change, dismiss and show, and show() opens the KTPlay view. show() opens the view only when a
 * game role is set, logging a sandbox event first; otherwise it shows a toast in the current
 * language saying the player has not logged in to a game.
 */
package com.rennono.gamekit.android.utils

import com.rennono.gamekit.utils.KTPlayInterface
import com.oasis.sdk.R
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Every call is forwarded by reflection to the companion of
 * com.rennono.gamekit.support.KTPlayUtil, so the method names and parameter types must match that
 * class.
 */
class KTPlayUtil : KTPlayInterface {
    override fun onStatusChanged(callback: (isShow: Boolean) -> Unit) {
        // The target method here is named setOnActivityStatusChangedListener, not onStatusChanged.
        // Function1 is passed as the parameter type because a one-argument Kotlin lambda erases to
        // it, and the reflective lookup matches on that type.
        ClazzUtil.invokeStaticMethod(
            "com.rennono.gamekit.support.KTPlayUtil\$Companion",
            "setOnActivityStatusChangedListener",
            arrayOf(callback),
            arrayOf(Function1::class.java)
        )
    }

    /**
     * Function0 matches the erased type of a lambda with no arguments.
     */
    override fun onDismiss(callback: () -> Unit) {
        ClazzUtil.invokeStaticMethod(
            "com.rennono.gamekit.support.KTPlayUtil\$Companion",
            "onDismiss",
            arrayOf(callback),
            arrayOf(Function0::class.java)
        )
    }

    override fun onShow(callback: () -> Unit) {
        ClazzUtil.invokeStaticMethod(
            "com.rennono.gamekit.support.KTPlayUtil\$Companion",
            "onShow",
            arrayOf(callback),
            arrayOf(Function0::class.java)
        )
    }

    override fun show() {
        // A non-null currentGameRole is the only condition that allows the view to open.
        if(GameKitBridge.currentGameRole != null) {
            GameKitBridge.trackingKit.logSandboxEvent(
                "show_ktplay",null)
            // Empty argument and type arrays select the show method that takes no parameters.
            ClazzUtil.invokeStaticMethod(
                "com.rennono.gamekit.support.KTPlayUtil\$Companion",
                "show",
                arrayOf<Any?>(),
                arrayOf<Class<*>>()
            )
        } else {
            // The message comes from a context wrapped by LanguageUtil, so it follows GameKit's
            // chosen language rather than the device locale.
            ToastUtil.showL(LanguageUtil.attachBaseContext(
                ActivityUtil.getCurrentActivity().baseContext).getString(R.string.gamekit_bbs_not_login_game))
        }
    }
}
