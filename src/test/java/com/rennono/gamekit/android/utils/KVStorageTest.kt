package com.rennono.gamekit.android.utils

import android.app.Application
import android.content.ContextWrapper
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The storages the engine hands to the core: persistent ones keep their values across a restart
 * of the app and per name, session ones last only as long as the process.
 */
@RunWith(RobolectricTestRunner::class)
class KVStorageTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        MMKV.initialize(app)
    }

    /** A restart drops everything held in memory: pointing MMKV elsewhere and back does that. */
    private fun restartApp() {
        val elsewhere = File(app.cacheDir, "other")
        MMKV.initialize(object : ContextWrapper(app) {
            override fun getFilesDir(): File = elsewhere
        })
        MMKV.initialize(app)
    }

    // The names differ from the engine's ("eventLog", "paymentLog"), which the running SDK writes to.
    @Test
    fun persistentStorageSurvivesRestartAndKeepsNamesApart() {
        PersistentMutableKVStorage("testEventLog")["mdata_event_log_1"] = "{\"a\":1}"
        PersistentMutableKVStorage("testPaymentLog")["order"] = "42"
        PersistentMutableKVStorage()["kv_test_player"] = "p1"

        restartApp()

        val eventLog = PersistentMutableKVStorage("testEventLog")
        assertEquals("{\"a\":1}", eventLog["mdata_event_log_1"])
        assertEquals(listOf("mdata_event_log_1"), eventLog.allKeys().toList())
        assertEquals("", eventLog["order"])
        assertEquals("42", PersistentMutableKVStorage("testPaymentLog")["order"])
        assertEquals("p1", PersistentMutableKVStorage()["kv_test_player"])
    }

    @Test
    fun removedKeyStaysRemovedAfterRestart() {
        val storage = PersistentMutableKVStorage("testRemoveLog")
        storage["a"] = "1"
        storage["b"] = "2"
        storage.remove("a")

        restartApp()

        val reloaded = PersistentMutableKVStorage("testRemoveLog")
        assertEquals("", reloaded["a"])
        assertEquals(listOf("b"), reloaded.allKeys().toList())
    }

    @Test
    fun sessionStorageIsNotShared() {
        val session = SessionMutableKVStorage()
        session["token"] = "t"
        assertEquals("t", session["token"])
        session.remove("token")
        assertEquals("", session["token"])
        assertTrue(SessionMutableKVStorage().allKeys().none())
    }
}
