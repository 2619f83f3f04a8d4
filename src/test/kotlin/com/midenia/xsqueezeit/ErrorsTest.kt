/*
 * Walks through the playlist screen's error messages. A saved port with nothing listening gives
 * the no-server message, and dropping the network gives the no-network one. Reconnecting retries,
 * and once a server runs on that port, a swipe refresh connects and shows the saved player's empty
 * playlist.
 */
package com.midenia.xsqueezeit

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.net.ServerSocket
import musicserver.MusicServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 17: no server, offline and empty playlist messages; coming back online and swipe to refresh retry. */
@RunWith(RobolectricTestRunner::class)
class ErrorsTest : AppTest() {

    /** Pulls the list down as a finger does; Robolectric draws no frames, so the end of the spinner's animation is delivered here. */
    private fun swipe() {
        val v = activity.findViewById<ViewGroup>(R.id.playlistSwipeContainer)
        val t = SystemClock.uptimeMillis()
        // A down, a small move, a long drag and an up, all at one timestamp, pull the list far
        // enough for the refresh layout to start refreshing.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        // The spinner is taken to be the layout's first ImageView child; onAnimationEnd is
        // protected, so it is called by reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke((0 until v.childCount).map { v.getChildAt(it) }.first { it is ImageView })
    }

    @Test
    fun noServerOfflineRetryAndEmptyPlaylist() {
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so connecting fails.
        val port = ServerSocket(0).use { it.localPort }
        saveServer(port)
        prefs.edit().putString("CURRENT_PLAYER", "00:04:20:aa:bb:03").commit()
        launch()
        waitFor("no server") { errorText() == activity.getString(R.string.error_no_server) }
        setNetwork(null)
        waitFor("no network") { errorText() == activity.getString(R.string.error_no_network) }
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        waitFor("retried on reconnect") { errorText() == activity.getString(R.string.error_no_server) }
        // Reusing the saved port lets the retry reach the new server without changing the
        // preferences.
        server = MusicServer.start(port, 3483, null, null)
        swipe()
        waitFor("empty playlist of the saved player") {
            activity.supportActionBar?.title == "Garage" && errorText() == activity.getString(R.string.error_playlist_empty)
        }
    }
}
