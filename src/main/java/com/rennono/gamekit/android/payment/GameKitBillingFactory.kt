package com.ralsalio.gamekit.android.payment

import com.ralsalio.gamekit.android.utils.ClazzUtil
import com.ralsalio.gamekit.android.utils.cloud.CloudGame
import com.ralsalio.gamekit.payment.entities.PayChannelType

/**
 * Every getInstance call builds a new billing object for the channel.
 */
class GameKitBillingFactory(private var channelType: PayChannelType) {

    fun getInstance(): GameKitBilling {
        return when (channelType) {
            PayChannelType.GOOGLE -> {
                // Cloud-game sessions get their own Google billing class.
                if (CloudGame.isCloudGame()) {
                    // Classes are named by string, so a rename is not caught at compile time; the
                    // cast throws if the result is not a GameKitBilling.
                    ClazzUtil.invokeClass("com.ralsalio.gamekit.support.CloudGoogleBilling") as GameKitBilling
                } else {
                    ClazzUtil.invokeClass("com.ralsalio.gamekit.support.GoogleBilling") as GameKitBilling
                }
            }
            PayChannelType.QOOAPP -> {
                ClazzUtil.invokeClass("com.ralsalio.gamekit.support.QooappBilling") as GameKitBilling
            }
            PayChannelType.ONESTORE -> {
                ClazzUtil.invokeClass("com.ralsalio.gamekit.support.OneStoreBilling") as GameKitBilling
            }
            PayChannelType.HUAWEI -> {
                ClazzUtil.invokeClass("com.ralsalio.gamekit.support.HuaWeiBilling") as GameKitBilling
            }
            PayChannelType.SAMSUNG -> {
                ClazzUtil.invokeClass("com.ralsalio.gamekit.support.SamsungBilling") as GameKitBilling
            }
            PayChannelType.XIAOMI -> {
                ClazzUtil.invokeClass("com.ralsalio.gamekit.support.XiaoMiBilling") as GameKitBilling
            }
            else -> WebBilling()
        }
    }

}
