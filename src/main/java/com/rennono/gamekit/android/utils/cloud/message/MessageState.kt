/*
 * Interprets a reply's status code. The constructor's code is not kept as a property, so
 * getEnumByValue matches the numbers itself, and any unlisted code becomes UNKNOWN.
 */
package com.rennono.gamekit.android.utils.cloud.message

@Suppress("EnumEntryName")
internal enum class MessageState(code: Int) {
    SUCCESS(0), UNKNOWN(-1), CANCEL(-2);
    
    companion object {
        fun getEnumByValue(code: Int): MessageState {
            return when (code) {
                0 -> SUCCESS
                -2 -> CANCEL
                -1 -> UNKNOWN
                else -> UNKNOWN
            }
        }
    }
}
