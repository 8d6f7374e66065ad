/*
 * Runs a new Facebook login that asks for profile and friends permissions, then returns a
 * ThirdInfo to the calling screen. onCreate logs out first, registers a callback with a new
 * CallbackManager and starts the login. onActivityResult forwards the login screen's result to
 * that manager, which triggers the callback. On success a Graph "me" request fetches the id and
 * name before the result is set, while cancel and error set a result straight away.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import org.json.JSONObject

class GameKitLoginByFacebook : GameKitBaseActivity() {

    /**
     * Created in onCreate and read again in onActivityResult; without forwarding the result there,
     * none of the callbacks would fire.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().also {
            // Clears the current access token before the new login starts.
            it.logOut()
            it.registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        val request: GraphRequest? = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken()
                        ) { `object`: JSONObject?, _: GraphResponse? ->
                            val thirdInfo =
                                ThirdInfo(
                                    RevealedPlatform.FACEBOOK,
                                    Constant.SUCCESS,
                                    "login fb is success"
                                )
                            // The result is set inside the Graph callback, so the screen stays
                            // open until the request returns. If the response has no id, id and
                            // name become empty strings, but the login token is still returned as
                            // a success.
                            if (`object`?.has("id") == true
                            ) {
                                thirdInfo.id = `object`.optString("id")
                                thirdInfo.name = `object`.optString("name")
                                thirdInfo.token = loginResult.accessToken.token
                            } else {
                                thirdInfo.id = ""
                                thirdInfo.name = ""
                                thirdInfo.token = loginResult.accessToken.token
                            }
                            setResult(thirdInfo)
                        }
                        val parameters = Bundle()
                        // Only id and name are read from the response.
                        parameters.putString("fields", "id,name,birthday,email,first_name,middle_name,last_name")
                        request?.parameters = parameters
                        request?.executeAsync()
                    }

                    override fun onCancel() {
                        mdebug("FacebookCallback onCancel")
                        setResult(
                            ThirdInfo(
                                RevealedPlatform.FACEBOOK,
                                Constant.CANCEL,
                                "User cancel"
                            )
                        )
                    }

                    override fun onError(exception: FacebookException) {
                        mdebug("FacebookCallback ${exception.message}")
                        setResult(
                            ThirdInfo(
                                RevealedPlatform.FACEBOOK,
                                Constant.FAIL,
                                exception.localizedMessage ?: ""
                            )
                        )
                    }

                }
            )
            it.logIn(this, mutableListOf("public_profile", "user_friends"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun setResult(thirdInfo: ThirdInfo) {
        // The ThirdInfo type doubles as the result code, which the friends screen's launchers
        // compare with Constant.SUCCESS, FAIL and CANCEL.
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
