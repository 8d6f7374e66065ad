/*
 * Payment channels keyed by lowercase name. The lookup lowercases its input, so "Google" gives
 * GOOGLE, and any unmatched input gives UNKNOWN.
 */
package com.rennono.gamekit.payment.entities

enum class PayChannelType(val channel: String) {
    IOS("ios"), GOOGLE("google"), ONESTORE("onestore"), HUAWEI("huawei"),
    SAMSUNG("samsung"), QOOAPP("qooapp"), MOCKPAY("mockpay"), UNKNOWN("unknown"),XIAOMI("xiaomi");

    companion object {
        fun getEnumByValue(needle: String): PayChannelType {
            for (v in values()) if (v.channel == needle.lowercase()) return v
            return UNKNOWN
        }
    }
}
