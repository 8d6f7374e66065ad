package com.rennono.gamekit.android.utils

import android.app.Activity
import com.rennono.gamekit.android.activity.GameKitShareActivity
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * Shares through GameKitShareActivity: one content is shared at once, several are offered in the
 * activity's chooser. The promise resolves once the chosen share succeeds.
 */
object ShareKit {
    fun share(activity: Activity, shareContents: Array<out ShareContent>): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        GameKitShareActivity.startSelf(activity, arrayOf(*shareContents))
            .then { promise.resolve(Unit) }
            .otherwise { promise.reject(it) }
        return promise
    }
}
