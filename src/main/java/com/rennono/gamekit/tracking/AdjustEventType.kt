/*
 * Classifies Adjust events as plain or revenue; lookup ignores case, e.g. "revenue" gives REVENUE,
 * while empty or unknown text gives NORMAL.
 */
package com.rennono.gamekit.tracking

internal enum class AdjustEventType {
    NORMAL,
    REVENUE;

    companion object {
        /**
         * 依類別名稱取得 AdjustEventType
         * @param type 事件類型
         * @return AdjustEventType
         */
        fun getEnumByValue(type: String): AdjustEventType {
            if (type.isEmpty()) return NORMAL

            for (value in values()) {
                if (value.name == type.uppercase()) {
                    return value
                }
            }

            return NORMAL
        }
    }
}
