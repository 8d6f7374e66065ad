package com.rennono.gamekit.utils

/**
 * Store pages of this app: the review prompt and the details page.
 */
interface AppStoreInterface {
    fun showAppReview(inApp: Boolean)
    fun showAppDetail()
}
