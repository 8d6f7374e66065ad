package com.rennono.gamekit.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.entities.PlatformConnectionInfo

/**
 * The account-info screen's list of platform connections, keeping only the platforms this build
 * offers. filter must be called on the main thread.
 */
class AccountInfoViewModel : ViewModel() {
    private val connections = MutableLiveData<List<PlatformConnectionInfo>>()

    val users: LiveData<List<PlatformConnectionInfo>>
        get() = connections

    fun filter(list: List<PlatformConnectionInfo>) {
        connections.value = list.filter { PlatformFilter.filter(it.platform) }
    }
}
