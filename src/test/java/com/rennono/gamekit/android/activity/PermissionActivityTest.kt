/*
 * Starts PermissionActivity from a plain Robolectric activity and checks the promise that
 * startSelf returns. A permission that is already granted fulfils the promise. A denied request
 * rejects it with a message that names the permission and finishes the screen.
 */
package com.rennono.gamekit.android.activity

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.rennono.gamekit.utils.PromiseInterface.PromiseState
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * OasisGameKit.requestPermission through PermissionActivity: the promise follows the user's answer.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private lateinit var game: Activity

    @Before
    fun setUp() {
        MMKV.defaultMMKV().encode("gpu_type", "test")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Starts the request and then builds the started PermissionActivity so it runs its lifecycle;
     * the promise it returns is read directly afterwards.
     */
    private fun ask(permission: String) = PermissionActivity.startSelf(game, arrayOf(permission), arrayOf(), false)
        .also { Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(game).nextStartedActivity).setup().get() }

    @Test
    fun promiseFollowsTheAnswer() {
        // Granted beforehand, so the promise is already fulfilled once the screen is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(PromiseState.FULFILLED, ask(Manifest.permission.RECORD_AUDIO).state)

        var refusal: Throwable? = null
        val promise = PermissionActivity.startSelf(game, arrayOf(Manifest.permission.CAMERA), arrayOf(), false)
        // The callback is registered before the screen runs, so the rejection is captured.
        promise.otherwise { refusal = it }
        val screen = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
        // The request code the screen used is fed back with DENIED, which plays the user's
        // refusal.
        val request = shadowOf(screen).lastRequestedPermission
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(PromiseState.REJECTED, promise.state)
        assertTrue(refusal!!.message!!.contains(Manifest.permission.CAMERA))
        assertTrue(screen.isFinishing)
    }
}
