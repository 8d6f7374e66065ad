/*
 * Optional hooks around GameKit initialization, each given the Application; the empty default
 * bodies let an implementer override only the hooks it needs.
 */
package com.rennono.gamekit.android.utils

import android.app.Application

interface GameKitLifeCallbacks {
    fun onGameKitInitLater(application: Application){}
    fun onGameKitInitBefore(application: Application){}
    fun onGameKitInitCompleted(application: Application){}
}
