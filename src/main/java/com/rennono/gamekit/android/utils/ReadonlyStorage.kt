package com.rennono.gamekit.android.utils

import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.storage.ReadonlyKVStorage

/**
 * Read-only view whose lookups all go to PackageSettings; a key it does not hold yields "".
 */
class ReadonlyStorage : ReadonlyKVStorage {
    override operator fun get(key: String): String? {
        return PackageSettings.get(key)
    }
}
