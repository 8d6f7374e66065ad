/*
 * Purchase statuses with a lookup that maps channel codes and status names onto them, defaulting
 * to PENDING.
 */
package com.rennono.gamekit.payment.entities

/**
 * Les status possible pendant le processus d'achat
 *
 */
enum class PurchaseStatus(val status: String) {
    PURCHASED("PURCHASED"), CANCELLED("CANCELLED"), FAILED("FAILED"),
    PENDING("PENDING"), WEBHOOK("WEBHOOK");

    companion object {
        val successCodes: List<String> = listOf("settled")
        val failureCodes: List<String> = listOf("refund")
        val cancelCodes: List<String> = listOf("cancel")

        fun getEnumByValue(needle: String): PurchaseStatus {
            // The code lists are checked first and match exactly, so "settled" gives PURCHASED
            // while "Settled" falls through to the name check.
            if (successCodes.contains(needle)) return PURCHASED
            if (failureCodes.contains(needle)) return FAILED
            if (cancelCodes.contains(needle)) return CANCELLED
            // Names match case-insensitively, so "cancelled" gives CANCELLED. Anything else ends
            // as PENDING.
            for (v in values()) if (v.status == needle.uppercase()) return v
            return PENDING
        }
    }
}
