package com.rennono.gamekit.storage

/**
 * Writable key-value store; get yields an empty string for a key it does not hold.
 */
interface MutableKVStorage {
    operator fun get(key: String): String
    operator fun set(key: String, value: String)
    fun remove(key: String)
    fun allKeys(): Iterable<String>
}
