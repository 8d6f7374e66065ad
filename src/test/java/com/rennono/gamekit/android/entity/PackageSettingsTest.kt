package com.rennono.gamekit.android.entity

import android.app.Application
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ReadonlyStorage
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The package settings the core reads (through the engine's ReadonlyStorage): the app's
 * configuration strings (sdk_config.xml) and what the bridge puts; a missing key reads as "".
 */
@RunWith(RobolectricTestRunner::class)
class PackageSettingsTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        GameKitBridge.application = app
        MMKV.initialize(app)
    }

    @Test
    fun configurationStringsAreReadAndPutValuesWin() {
        val engineView = ReadonlyStorage()
        assertEquals("mbsaen", PackageSettings["game_code"])
        assertEquals("000000000000000", engineView["facebook_app_id"])
        // A key found nowhere reads as empty.
        assertEquals("", engineView["no_such_setting"])

        PackageSettings.put("facebook_app_id", "123")
        assertEquals("123", engineView["facebook_app_id"])
        // Removing the put value shows the configuration string again.
        PackageSettings.put("facebook_app_id", null)
        assertEquals("000000000000000", PackageSettings["facebook_app_id"])

        PackageSettings.setAdID("38400000-8cf0-11bd-b23e-10b96e40000d")
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", engineView["adid"])
    }

    @Test
    fun deviceIdIsKeptAcrossRestarts() {
        val first = PackageSettings.getDeviceId(app)
        assertTrue(first.isNotEmpty())
        // A restart drops what MMKV holds in memory; the id must come back from storage.
        MMKV.initialize(object : android.content.ContextWrapper(app) {
            override fun getFilesDir() = java.io.File(app.cacheDir, "elsewhere")
        })
        MMKV.initialize(app)
        assertEquals(first, PackageSettings.getDeviceId(app))
    }
}
