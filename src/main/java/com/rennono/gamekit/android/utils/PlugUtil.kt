package com.rennono.gamekit.android.utils

import com.rennono.gamekit.utils.PlugInterface
import kotlin.jvm.functions.Function0

/**
 * Every call is forwarded by reflection to the companion of com.rennono.gamekit.support.PlugUtil,
 * so the method names and parameter types must match that class. Without that class the calls do
 * nothing.
 */
class PlugUtil : PlugInterface {
    private fun invoke(method: String, args: Array<Any?>, types: Array<Class<*>>) {
        ClazzUtil.invokeStaticMethod("com.rennono.gamekit.support.PlugUtil\$Companion", method, args, types)
    }

    override fun show(isShowWidgetWhenUnloadSdk: Boolean) {
        GameKitBridge.trackingKit.logSandboxEvent("show_plug", null)
        invoke("show", arrayOf<Any?>(isShowWidgetWhenUnloadSdk), arrayOf(Boolean::class.javaPrimitiveType!!))
    }

    override fun dismiss() = invoke("dismiss", arrayOf(), arrayOf())

    override fun showWidget() = invoke("showWidget", arrayOf(), arrayOf())

    override fun dismissWidget() = invoke("dismissWidget", arrayOf(), arrayOf())

    override fun onShow(callback: () -> Unit) = invoke("onShow", arrayOf<Any?>(callback), arrayOf(Function0::class.java))

    override fun onDismiss(callback: () -> Unit) = invoke("onDismiss", arrayOf<Any?>(callback), arrayOf(Function0::class.java))

    override fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int) = invoke(
        "setWidgetStartPosition",
        arrayOf<Any?>(isLeft, heightPercentage),
        arrayOf(Boolean::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
    )
}
