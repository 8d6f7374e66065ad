package com.rennono.gamekit.android.utils

import com.rennono.gamekit.storage.MutableKVStorage
import com.tencent.mmkv.MMKV

/**
 * Key-value storage kept on disk through MMKV (initialised in GameKitBridge.initPrepare), so its
 * values survive a restart of the app. Each name is a separate store; without a name the default
 * store is used. A missing key reads as "".
 */
class PersistentMutableKVStorage(private val name: String = "") : MutableKVStorage {
    private val kv: MMKV
        get() = if (name.isEmpty()) MMKV.defaultMMKV() else MMKV.mmkvWithID(name)

    override fun get(key: String): String = kv.decodeString(key, "") ?: ""

    override fun set(key: String, value: String) {
        kv.encode(key, value)
    }

    override fun remove(key: String) {
        kv.removeValueForKey(key)
    }

    override fun allKeys(): List<String> = kv.allKeys()?.toList() ?: emptyList()
}
