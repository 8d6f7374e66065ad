package com.rennono.gamekit.android.entity

import com.rennono.gamekit.entities.RevealedPlatform
import java.io.Serializable

/**
 * Result of a third-party sign-in screen, returned under the "data" extra with type as the result
 * code: 200 success, 201 failure, 202 cancel. On success id, name and token describe the account;
 * message is a status text, except for Twitter (the token secret) and Qooapp (the uid).
 */
class ThirdInfo(
    val platform: RevealedPlatform,
    val type: Int,
    var message: String,
) : Serializable {
    var id: String = ""
    var name: String = ""
    var token: String = ""
}
