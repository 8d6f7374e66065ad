package com.rennono.gamekit.manager

/**
 * Drops the service data that belongs to one player, so it is fetched again for the next.
 */
object CacheDataManager {
    /** After a login (possibly as another player): packages, bound platforms, roles and news. */
    fun resetDataOnLoginSuccess() {
        ServiceManager.paymentService.clear()
        ServiceManager.accountService.clear()
        ServiceManager.noticeService.clear()
    }

    /** After binding a platform: the bound platform list changed. */
    fun resetDataOnConnectSuccess() {
        ServiceManager.accountService.clear()
    }
}
