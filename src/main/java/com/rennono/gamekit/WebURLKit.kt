package com.rennono.gamekit

import com.rennono.gamekit.globals.Globals
import java.net.URLEncoder

/**
 * Addresses of the web pages the server serves (customer service, feedback, survey, agreements,
 * account pages). Each carries the game, language and, when signed in, the player's token, so a
 * page is the same text as long as those stay the same.
 */
object WebURLKit {
    enum class FeedbackType { SUGGEST, DEVICE_BLOCK, IP_BLOCK, PLAYER_BLOCK }

    private fun page(name: String, vararg extra: Pair<String, String>): String {
        val params = listOf(
            "game_code" to Globals.clientInfo.gameCode,
            "lang" to Globals.currentLanguage.lang,
            "player_token" to (Globals.currentPlayer?.playerToken ?: ""),
        ) + extra
        return Globals.serverUrl + "/page/" + name + "?" +
            params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    }

    @get:JvmName("customerServiceUrlValue")
    val customerServiceUrl: String get() = page("customer_service")
    fun getCustomerServiceUrl(): String = customerServiceUrl

    @get:JvmName("repaymentUrlValue")
    val repaymentUrl: String get() = page("repayment")
    fun getRepaymentUrl(): String = repaymentUrl

    @get:JvmName("accountInfoUrlValue")
    val accountInfoUrl: String get() = page("account_info")
    fun getAccountInfoUrl(): String = accountInfoUrl

    fun getAccountDeletionUrl(): String = page("account_deletion")

    val privacyPolicyUrl: String get() = page("privacy")
    val termsServiceUrl: String get() = page("terms")
    val forgotPasswordUrl: String get() = page("forgot_password")

    /** The terms page the web view hands to its script bridge. */
    val dynamicTerms: String get() = termsServiceUrl

    /** token is the block answer's feedback token (empty for a plain suggestion). */
    fun feedback(type: FeedbackType, token: String): String =
        page("feedback", "type" to type.name.lowercase(), "exp_token" to token)

    fun surveyUrl(extensionParam: String): String = page("survey", "extension" to extensionParam)

    /** The server's web payment page for an order. */
    fun payUrl(orderId: String): String = page("pay", "order_id" to orderId)
}
