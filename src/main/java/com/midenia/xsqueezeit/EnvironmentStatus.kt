/*
 * Tracks the screen and connectivity receivers and exposes connection, service and status-check
 * state as LiveData. The mutable underscore fields are the writable side of the matching read-only
 * properties.
 */
package com.midenia.xsqueezeit

import android.content.BroadcastReceiver
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

interface EnvironmentStatus {

    var mConnectivityChangeReceiver : BroadcastReceiver?
    var mScreenReceiver : BroadcastReceiver?

    val isRegistered : MutableLiveData<Boolean>

    val isConnected: LiveData<Boolean>

    val _serviceRunning: MutableLiveData<Boolean>
    val serviceRunning: LiveData<Boolean>
    val _isConnected: MutableLiveData<Boolean>
    val _runStatusChecks: MutableLiveData<Boolean>
    val runStatusChecks: LiveData<Boolean>

    /**
     * When byService is true, the call also marks whether the service is running.
     */
    fun registerReceivers(context: Context, byService: Boolean = false)
    fun unregisterReceivers(context: Context, byService: Boolean = false)

    fun registerNetworkChange(context: Context)
    fun unregisterNetworkChange(context: Context)
}
