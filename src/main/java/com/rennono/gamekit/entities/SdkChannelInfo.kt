package com.rennono.gamekit.entities

import com.rennono.gamekit.payment.entities.PayChannelType

/**
 * The store channel this SDK build is made for.
 */
object SdkChannelInfo {
    val channel: PayChannelType = PayChannelType.GOOGLE
}
