package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

/**
 * Common base of the login and bind screens. It wires the shared header (gamekit_fragment_head):
 * back returns to the previous screen, close leaves the host activity and cancels its pending
 * promise, and the logo shows the remote login-page logo.
 */
open class GameKitBaseFragment : Fragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.gamekit_back)?.setOnClickListener {
            // The first screen of the host has nothing to go back to, so back closes it.
            if (parentFragmentManager.backStackEntryCount > 1) {
                parentFragmentManager.popBackStack()
            } else {
                close()
            }
        }
        view.findViewById<View>(R.id.gamekit_close)?.setOnClickListener { close() }
        val logo = view.findViewById<ImageView>(R.id.logoImage)
        GameKitBridge.remoteConfig?.loginPageLogo?.let {
            if (logo != null && it.isNotEmpty()) {
                Glide.with(this).load(it).into(logo)
            }
        }
    }

    /**
     * Rejects the host's pending promise as cancelled and finishes the host.
     */
    protected fun close() {
        val promise: Promise<*>? = when (activity) {
            is GameKitFragmentLoginActivity ->
                if (GameKitFragmentLoginActivity.isActivityPromiseInitialized) GameKitFragmentLoginActivity.activityPromise else null
            is GameKitFragmentBindActivity ->
                if (GameKitFragmentBindActivity.isActivityPromiseInitialized()) GameKitFragmentBindActivity.activityPromise else null
            else -> null
        }
        if (promise != null && promise.state == PromiseInterface.PromiseState.PENDING) {
            promise.reject(Throwable(getString(R.string.gamekit_cancel)))
        }
        activity?.finish()
    }
}
