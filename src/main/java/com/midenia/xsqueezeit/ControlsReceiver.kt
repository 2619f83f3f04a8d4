/*
 * Receives control broadcasts and either stops ControlsService or forwards a playlist action to
 * the repository. A "service" extra equal to "remove" always stops the service. Any other
 * broadcast is dropped unless the shared EnvironmentStatus reports a connection.
 */
package com.midenia.xsqueezeit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@AndroidEntryPoint(BroadcastReceiver::class)
class ControlsReceiver : Hilt_ControlsReceiver() {

    @Inject lateinit var environmentStatus: EnvironmentStatus
    @Inject lateinit var playlistRepo: PlaylistRepository

    override fun onReceive(context: Context, intent: Intent) {
        // The Hilt base class injects the fields in its onReceive, so this call must come before
        // environmentStatus or playlistRepo is read.
        super.onReceive(context, intent)
        if (intent.getStringExtra("service") == "remove") {
            context.stopService(Intent(context, ControlsService::class.java))
        } else {
            // While not connected, ignore any action
            if (environmentStatus.isConnected.value != true) {
                return
            }
            // The repository call runs on the IO dispatcher, in a scope that nothing cancels. A
            // missing "action" extra is passed on as null.
            CoroutineScope(Dispatchers.IO).launch {
                val action = intent.getStringExtra("action")
                playlistRepo.sendPlaylistAction(action)
            }
        }
    }
}
