/*
 * Implements KTPlayInterface as a thin bridge. show is gated on a current game role: with a role
 * it logs a sandbox event and forwards, and without one it toasts a localized message. The three
 * listener methods forward the Kotlin lambda unchanged.
 */
package com.ralsalio.gamekit.android.utils

import com.ralsalio.gamekit.utils.KTPlayInterface
import com.ralsalio.sdk.R

/**
 * Each call is forwarded by reflection to the static companion of
 * com.ralsalio.gamekit.support.KTPlayUtil; the class arrays must match that method's parameter
 * types.
 */
class KTPlayUtil : KTPlayInterface {
    override fun show() {
        val role = GameKitBridge.currentGameRole
        if (role != null) {
            GameKitBridge.getTrackingKit()?.logSandboxEvent("show_ktplay", null)
            // The escaped $ makes the string name the nested Companion class instead of
            // interpolating a variable.
            ClazzUtil.invokeStaticMethod("com.ralsalio.gamekit.support.KTPlayUtil\$Companion", "show", arrayOf<Any?>(), arrayOf<Class<*>>())
        } else {
            ActivityUtil.currentActivity?.let {
                // The string is read through LanguageUtil.attachBaseContext so it follows the SDK
                // language on API 24 and up, and with no current activity nothing is shown.
                ToastUtil.showL(LanguageUtil.attachBaseContext(it.baseContext).getString(R.string.gamekit_bbs_not_login_game))
            }
        }
    }

    override fun onShow(callback: () -> Unit) {

        // Function0 is the class a () -> Unit lambda erases to.
        ClazzUtil.invokeStaticMethod("com.ralsalio.gamekit.support.KTPlayUtil\$Companion", "onShow", arrayOf<Any?>(callback), arrayOf(Function0::class.java))

    }

    override fun onDismiss(callback: () -> Unit) {
        ClazzUtil.invokeStaticMethod("com.ralsalio.gamekit.support.KTPlayUtil\$Companion", "onDismiss", arrayOf<Any?>(callback), arrayOf(Function0::class.java))

    }

    override fun onStatusChanged(callback: (Boolean) -> Unit) {
        // The target method name differs from this one, and Function1 matches the erased (Boolean)
        // -> Unit type.
        ClazzUtil.invokeStaticMethod("com.ralsalio.gamekit.support.KTPlayUtil\$Companion", "setOnActivityStatusChangedListener", arrayOf<Any?>(callback), arrayOf(Function1::class.java))

    }
}
