package com.rennono.gamekit.android.entity

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.rennono.gamekit.android.utils.GameKitBridge
import com.tencent.mmkv.MMKV
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The package-level settings: the values the bridge puts (device, package, attribution) and the
 * app's configuration strings (sdk_config.xml: `<string name="adjust_app_token">…</string>` and the
 * like), which are read by name from the app's resources the first time a key is asked for and
 * not put. A key found in neither reads as "", so get never returns null.
 */
object PackageSettings {
    private const val DEVICE_ID_KEY = "gamekit_device_id"
    private val values = ConcurrentHashMap<String, String>()

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        if (value == null) {
            values.remove(key)
        } else {
            values[key] = value
        }
    }

    operator fun get(key: String): String = values[key] ?: fromResources(key)?.also { values[key] = it } ?: ""

    private fun fromResources(key: String): String? {
        val context = try {
            GameKitBridge.application
        } catch (e: UninitializedPropertyAccessException) {
            return null
        }
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    /**
     * A random id made on the first call and kept in MMKV, so it stays the same across restarts
     * until the app's data is cleared.
     */
    fun getDeviceId(context: Context): String {
        val kv = MMKV.defaultMMKV()
        val stored = kv.decodeString(DEVICE_ID_KEY, "") ?: ""
        if (stored.isNotEmpty()) {
            return stored
        }
        val created = UUID.randomUUID().toString()
        kv.encode(DEVICE_ID_KEY, created)
        return created
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun setAdID(adId: String) = put("adid", adId)
}
