/*
 * Launches a main-dispatcher coroutine that asks CloudGame to fetch device info asynchronously;
 * invoke returns without waiting for it.
 */
package com.rennono.gamekit.android.utils.cloud

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object CloudGameSetup : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            CloudGame.getMicroDeviceInfoAsync()
        }
    }
}
