/*
 * Chooses the billing implementation for a payment channel type. Store channels are created by
 * fully qualified class name through ClazzUtil.invokeClass, and the result is cast to
 * GameKitBilling. Any channel type that is not listed falls back to a directly constructed
 * WebBilling.
 */
package com.rennono.gamekit.android.payment

import com.rennono.gamekit.android.utils.ClazzUtil
import com.rennono.gamekit.android.utils.cloud.CloudGame
import com.rennono.gamekit.payment.entities.PayChannelType

class GameKitBillingFactory(private var channelType: PayChannelType) {

    /**
     * The choice is made again on every call from channelType. The unchecked as cast throws if the
     * reflectively created object is not a GameKitBilling.
     */
    fun getInstance(): GameKitBilling {
        return when (channelType) {
            PayChannelType.GOOGLE -> {
                // Only this channel has two variants, and CloudGame.isCloudGame selects between
                // them at the moment of the call.
                if (CloudGame.isCloudGame) {
                    ClazzUtil.invokeClass("com.rennono.gamekit.support.CloudGoogleBilling") as GameKitBilling
                } else {
                    ClazzUtil.invokeClass("com.rennono.gamekit.support.GoogleBilling") as GameKitBilling
                }
            }
            PayChannelType.QOOAPP -> {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.QooappBilling") as GameKitBilling
            }
            PayChannelType.ONESTORE -> {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.OneStoreBilling") as GameKitBilling
            }
            PayChannelType.HUAWEI -> {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.HuaWeiBilling") as GameKitBilling
            }
            PayChannelType.SAMSUNG -> {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.SamsungBilling") as GameKitBilling
            }
            PayChannelType.XIAOMI -> {
                ClazzUtil.invokeClass("com.rennono.gamekit.support.XiaoMiBilling") as GameKitBilling
            }
            else -> WebBilling()
        }
    }

}
