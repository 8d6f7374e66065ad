package com.rennono.gamekit.storage

/**
 * Read-only key-value settings; a key the storage does not hold yields null.
 */
interface ReadonlyKVStorage {
    operator fun get(key: String): String?
}
