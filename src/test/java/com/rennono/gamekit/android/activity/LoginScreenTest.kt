package com.rennono.gamekit.android.activity

import android.app.Activity
import com.rennono.gamekit.entities.RevealedPlatform
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The login screen as the engine starts it: a failed third-party login backs out of the screen
 * only when the caller allowed going back.
 */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    @Before
    fun setUp() {
        // The game's application has started the SDK. A stored GPU type skips the GL probe the
        // SDK screens run on first content.
        MMKV.defaultMMKV().encode("gpu_type", "test")
    }

    private fun failedFacebookLogin(isBack: Boolean): GameKitFragmentLoginActivity {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        GameKitFragmentLoginActivity.showLogin(game, RevealedPlatform.FACEBOOK, isBack)
        val started = shadowOf(game).nextStartedActivity
        val login = Robolectric.buildActivity(GameKitFragmentLoginActivity::class.java, started).setup().get()
        login.loginFail()
        return login
    }

    @Test
    fun failedLoginBacksOutOnlyWhenGoingBackIsAllowed() {
        assertTrue(failedFacebookLogin(isBack = true).isFinishing)
        assertFalse(failedFacebookLogin(isBack = false).isFinishing)
    }
}
