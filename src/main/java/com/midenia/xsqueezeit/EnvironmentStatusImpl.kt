/*
 * Keeps one shared set of screen and connectivity receivers, and the observable flags that come
 * from them. registerReceivers installs a screen receiver and starts network tracking. Screen on
 * and off then start and stop network tracking. The connectivity receiver writes isConnected and
 * mirrors it into runStatusChecks. unregisterReceivers tears down both receivers, and
 * unregisterNetworkChange always clears runStatusChecks.
 */
package com.midenia.xsqueezeit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import javax.inject.Singleton

@Singleton
class EnvironmentStatusImpl : EnvironmentStatus {
    override var mConnectivityChangeReceiver: BroadcastReceiver? = null
    override var mScreenReceiver: BroadcastReceiver?= null
    /**
     * Starts as null, which the guards treat the same as not registered, because they compare it
     * with true.
     */
    override val isRegistered = MutableLiveData<Boolean>(null)

    override val _serviceRunning = MutableLiveData(false)
    override val serviceRunning: LiveData<Boolean>
        get() = _serviceRunning
    /**
     * Starts as true, so actions are accepted before the first connectivity broadcast arrives.
     */
    override val _isConnected = MutableLiveData(true)
    override val isConnected: LiveData<Boolean>
        get() = _isConnected

    override val _runStatusChecks = MutableLiveData(false)
    override val runStatusChecks: LiveData<Boolean>
        get() = _runStatusChecks

    override fun registerReceivers(context: Context, byService: Boolean) {
        if (byService) {
            _serviceRunning.value = true
        }
        // Guards against a second registration. Calling registerReceivers twice installs only one
        // screen receiver, though the second call can still set serviceRunning.
        if (isRegistered.value != true) {
            mScreenReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        Intent.ACTION_SCREEN_ON -> {
                            registerNetworkChange(context)
                        }
                        Intent.ACTION_SCREEN_OFF -> {
                            unregisterNetworkChange(context)
                        }
                    }
                }
            }
            val mFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
            mFilter.addAction(Intent.ACTION_SCREEN_OFF)
            context.registerReceiver(mScreenReceiver, mFilter)
            // Network tracking starts straight away instead of waiting for a screen-on broadcast.
            registerNetworkChange(context)
            isRegistered.value = true
        }
    }

    override fun registerNetworkChange(context: Context) {
        // Already tracking (e.g. screen-on after registering while the screen was off)
        if (mConnectivityChangeReceiver != null) return
        // Register callback for network changes
        mConnectivityChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The cast throws if context is null.
                val connectivityManager =
                    context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = connectivityManager.activeNetworkInfo
                // A null active network counts as disconnected. Receivers registered without a
                // handler run on the main thread, where LiveData.value may be set.
                _isConnected.value = netInfo != null && netInfo.isConnectedOrConnecting
                // Status checks run only while connected. For example, a broadcast with no active
                // network sets both flags to false.
                _runStatusChecks.value = _isConnected.value
            }
        }

        context.registerReceiver(
            mConnectivityChangeReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun unregisterReceivers(context: Context, byService: Boolean) {
        if (isRegistered.value == true) {
            try {
                mScreenReceiver?.let {
                    context.unregisterReceiver(it)
                }
                unregisterNetworkChange(context)
                // Reached only if unregistering raised no IllegalArgumentException. Otherwise
                // isRegistered stays true.
                isRegistered.value = false
            } catch (iae: java.lang.IllegalArgumentException) {
                // Receiver was not registered; ignore
            } finally {
                // Clears the service flag even if unregistering threw.
                if (byService) {
                    _serviceRunning.value = false
                }
            }
        }
    }

    override fun unregisterNetworkChange(context: Context) {
        try {
            mConnectivityChangeReceiver?.let {
                context.unregisterReceiver(
                    it
                )
            }
            // Clearing the field lets registerNetworkChange install a new receiver on the next
            // screen-on broadcast.
            mConnectivityChangeReceiver = null
        } catch (iae: java.lang.IllegalArgumentException) {
            // Receiver was not registered; ignore
        } finally {
            // Runs in finally, so status checks stop even when there was no receiver or
            // unregistering threw.
            _runStatusChecks.value = false
        }
    }
}
