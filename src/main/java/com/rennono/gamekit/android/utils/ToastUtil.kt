package com.rennono.gamekit.android.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Long toasts on the application context, in the SDK language. Callers may be on any thread, so
 * the toast is always posted to the main thread.
 */
object ToastUtil {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun showL(resId: Int) = show { it.getString(resId) }

    fun showL(text: String) = show { text }

    private fun show(text: (Context) -> String) {
        mainHandler.post {
            val context = LanguageUtil.attachBaseContext(GameKitBridge.application)
            Toast.makeText(context, text(context), Toast.LENGTH_LONG).show()
        }
    }
}
