package com.rennono.gamekit.android.utils

import com.rennono.gamekit.storage.MutableKVStorage
import java.util.concurrent.ConcurrentHashMap

/**
 * Key-value storage held in memory only, so it lasts for the current process. A missing key
 * reads as "".
 */
class SessionMutableKVStorage : MutableKVStorage {
    private val values = ConcurrentHashMap<String, String>()

    override fun get(key: String): String = values[key] ?: ""

    override fun set(key: String, value: String) {
        values[key] = value
    }

    override fun remove(key: String) {
        values.remove(key)
    }

    override fun allKeys(): List<String> = values.keys.toList()
}
