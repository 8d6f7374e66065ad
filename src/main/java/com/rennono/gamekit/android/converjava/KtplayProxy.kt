package com.rennono.gamekit.android.converjava

import com.rennono.gamekit.utils.KTPlayInterface

/**
 * Java-side holder of the kit's KTPlay entry.
 */
class KtplayProxy(private val ktPlay: KTPlayInterface)
