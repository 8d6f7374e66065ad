package com.rennono.gamekit.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Holds the latest data of a screen across configuration changes. updateData must be called on
 * the main thread.
 */
class GameKitViewModel<T> : ViewModel() {
    private val data = MutableLiveData<T>()

    fun recentData(): LiveData<T> = data

    fun updateData(data: T) {
        this.data.value = data
    }
}
