/*
 * Authorizes the player with Twitter and returns a ThirdInfo to the calling screen as the activity
 * result. onCreate creates a TwitterAuthClient, cancels any pending authorization and starts a new
 * one. onActivityResult forwards the matching result to that client, which then calls success or
 * failure. A successful session is also stored in GameKitShareActivity.session.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

class GameKitLoginByTwitter : GameKitBaseActivity() {

    var client: TwitterAuthClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        client = TwitterAuthClient()
        client?.cancelAuthorize()
        client?.authorize(this, object : Callback<TwitterSession>() {
            override fun success(sessionResult: Result<TwitterSession>?) {
                // Only a session with a positive user id counts as a success; a null session or an
                // id of zero or less is reported as a failure.
                if (sessionResult?.data != null && sessionResult.data.userId > 0) {
                    mdebug("client.authorize -> ${sessionResult.data.userId} -> ${sessionResult.data.userName}")
                    val thirdInfo =
                        ThirdInfo(
                            RevealedPlatform.TWITTER,
                            Constant.SUCCESS,
                            "login ${RevealedPlatform.TWITTER.platform} is success"
                        )
                    thirdInfo.id = sessionResult.data.userId.toString()
                    thirdInfo.name = sessionResult.data.userName
                    thirdInfo.token = sessionResult.data.authToken.token
                    // The message field carries the token secret here, not a text message, so
                    // readers of a Twitter result must take the secret from it.
                    thirdInfo.message = sessionResult.data.authToken.secret
                    GameKitShareActivity.session = sessionResult.data
                    setResult(thirdInfo)
                } else {
                    mdebug("client.authorize -> success -> session result is null")
                    val thirdInfo =
                        ThirdInfo(
                            RevealedPlatform.TWITTER,
                            Constant.FAIL,
                            "login ${RevealedPlatform.TWITTER.platform} is fail"
                        )
                    setResult(thirdInfo)
                }

            }

            override fun failure(exception: TwitterException?) {
                exception?.printStackTrace()
                mdebug("client.authorize -> failure")
                val thirdInfo =
                    ThirdInfo(
                        RevealedPlatform.TWITTER,
                        Constant.FAIL,
                        "login ${RevealedPlatform.TWITTER.platform} is fail. ex:${exception?.message}"
                    )
                setResult(thirdInfo)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results with request code 140 are passed to the client; others are ignored here.
        if (requestCode == 140) client?.onActivityResult(requestCode, resultCode, data)
        mdebug("client.authorize -> onActivityResult")
    }

    /**
     * Sends the ThirdInfo under the "data" extra, with its type as the result code, then closes
     * the screen.
     */
    fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
