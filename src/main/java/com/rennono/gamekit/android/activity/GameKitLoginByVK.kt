package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.rennono.gamekit.android.entity.ThirdInfo
import com.rennono.gamekit.android.utils.Constant
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.logging.mdebug
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope

/**
 * Runs VK login and returns a ThirdInfo under "data". The result code is 200 on success, 201 on
 * error and 202 on cancel. On success the VK SDK stays logged in, so the share screen can post at
 * once.
 */
class GameKitLoginByVK : GameKitBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The wall and photos scopes serve the share screen, friends serves the friend list.
        try {
            VK.login(this, listOf(VKScope.WALL, VKScope.PHOTOS, VKScope.FRIENDS))
        } catch (e: RuntimeException) {
            // The VK SDK is set up only when the app carries a VK app id; without it there is no
            // login to run, which the caller gets as an error.
            mdebug("VK login cannot start: $e")
            setResult(ThirdInfo(RevealedPlatform.VK, Constant.FAIL, "VK login is not available"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                val thirdInfo = ThirdInfo(RevealedPlatform.VK, Constant.SUCCESS, "login vk is success")
                thirdInfo.id = token.userId.toString()
                thirdInfo.name = token.email ?: ""
                thirdInfo.token = token.accessToken
                setResult(thirdInfo)
            }

            override fun onLoginFailed(errorCode: Int) {
                mdebug("VKAuthCallback onLoginFailed $errorCode")
                if (errorCode == VKAuthCallback.AUTH_CANCELED) {
                    setResult(ThirdInfo(RevealedPlatform.VK, Constant.CANCEL, "User cancel"))
                } else {
                    setResult(ThirdInfo(RevealedPlatform.VK, Constant.FAIL, "VK login failed: $errorCode"))
                }
            }
        }
        // Results that are not VK's go to the default handling.
        if (!VK.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The result code equals thirdInfo.type, which the caller's launcher switches on.
     */
    fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
