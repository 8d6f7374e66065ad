package com.rennono.gamekit.android.utils.cloud

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.kptech.cloudservice.VmsMessengerService
import com.rennono.gamekit.android.utils.cloud.entity.MicroDeviceInfo
import com.rennono.gamekit.android.utils.cloud.message.MassageManager
import com.rennono.gamekit.android.utils.cloud.message.SendMessage
import com.rennono.gamekit.android.utils.cloud.utils.CloudMsgManager
import com.rennono.gamekit.payment.exceptions.OperationCancelReason
import com.rennono.gamekit.payment.exceptions.UnknownReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The cloud-game job: setup binds to the cloud host, asks for the player's device info and then
 * runs what waited for it; every request is answered through the reply carrying its id and action.
 */
@RunWith(RobolectricTestRunner::class)
class CloudGameTest {

    /** Statics outlive a test class under Robolectric: leave no cloud game behind. */
    @After
    fun leaveCloudGame() {
        CloudMsgManager.getInstance().destory()
        shadowOf(Looper.getMainLooper()).idle()
        CloudGame.isCloudGame = false
        CloudGame.microDeviceInfo = null
        MassageManager.messages.clear()
    }

    private fun <T> outcome(promise: PromiseInterface<T>): Array<Any?> {
        val result = arrayOfNulls<Any?>(2)
        promise.then { result[0] = it }
        promise.otherwise { result[1] = it }
        return result
    }

    @Test
    fun setupGetsDeviceInfoAndRepliesReachTheirRequests() {
        val app: Application = RuntimeEnvironment.getApplication()
        val host = Robolectric.setupService(VmsMessengerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.kptech.cloudservice", VmsMessengerService::class.java.name),
            host.onBind(Intent())
        )

        var prepared: MicroDeviceInfo? = null
        var completed: MicroDeviceInfo? = null
        CloudGame.setup(app) { completed = it }
        // Asked for before the host answered: runs once the device info is in.
        CloudGame.runWhenClientPrepared { prepared = it }
        // Requests made while still connecting wait and go out on connection.
        val login = outcome(CloudGame.googleLogin())
        val finish = outcome(CloudGame.googlePayFinish())
        assertNull(completed)

        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(completed)
        assertEquals(Build.MODEL, completed!!.deviceModel)
        assertEquals(Build.VERSION.RELEASE, completed!!.osVersion)
        assertEquals(completed, prepared)
        assertEquals(completed, CloudGame.microDeviceInfo)
        // The host has no Google account: that request fails, the other one succeeds.
        assertTrue(login[1] is UnknownReason)
        assertNull(login[0])
        assertEquals(true, finish[0])

        // Once prepared, a new request is sent and answered at once.
        val detail = outcome(CloudGame.showGooglePlayAppDetail())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail[1] is UnknownReason)
    }

    private fun reply(id: Int, action: String, code: Int) =
        """{"d":{"id":$id,"action":"$action","receive":{},"status":{"code":$code,"msg":"m$code"}}}"""

    @Test
    fun replyMatchesOnIdAndActionAndCodeDecidesTheOutcome() {
        val empty: JsonElement = JsonObject(emptyMap())
        val pay = SendMessage(9001, "google_pay", empty)
        val payPromise = Promise<JsonElement>()
        val consume = SendMessage(9002, "google_pay_consume", empty)
        val consumePromise = Promise<JsonElement>()
        MassageManager.messages[pay] = payPromise
        MassageManager.messages[consume] = consumePromise

        // Same id, other action: not this request's reply.
        MassageManager.onMessageReceived(reply(9001, "google_pay_consume", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PromiseInterface.PromiseState.PENDING, payPromise.state)
        assertEquals(PromiseInterface.PromiseState.PENDING, consumePromise.state)

        val payOutcome = outcome(payPromise)
        val consumeOutcome = outcome(consumePromise)
        MassageManager.onMessageReceived(reply(9001, "google_pay", -2))
        MassageManager.onMessageReceived(reply(9002, "google_pay_consume", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(payOutcome[1] is OperationCancelReason)
        assertEquals("m-2", (payOutcome[1] as Throwable).message)
        assertEquals(empty, consumeOutcome[0])
        assertFalse(MassageManager.messages.containsKey(pay))
        assertFalse(MassageManager.messages.containsKey(consume))
    }
}
