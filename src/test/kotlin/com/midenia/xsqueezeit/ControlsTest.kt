/*
 * Drives the playback controls against a local music server: the notification actions of
 * ControlsService, the media session's volume and seek callbacks, and the periodic status checks
 * that stop once the screen turns off. connect() starts and saves the server, launches the app,
 * waits for a current track and returns the player to inspect. setOnline() switches connectivity
 * while remembering the network to restore.
 */
package com.midenia.xsqueezeit

import android.app.Notification
import android.content.Intent
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ControlsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun connect(): musicserver.Player {
        val server = startServer()
        saveServer(server.httpPort())
        launch()
        waitFor("playlist") { activity.playlistViewModel.currentTrack.value != null }
        return server.player("00:04:20:aa:bb:01")
    }

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private var network: NetworkInfo? = null

    /**
     * Going offline first saves the active network, so going online restores that same one, or
     * re-sends the current one if none was saved; idling the looper delivers the connectivity
     * broadcast.
     */
    private fun setOnline(online: Boolean) {
        if (!online) network = cm.activeNetworkInfo
        setNetwork(if (online) network ?: cm.activeNetworkInfo else null)
        looper.idle()
    }

    @Test
    fun playingStartsNotificationWhoseActionsDriveThePlayer() {
        val kitchen = connect()
        activity.findViewById<View>(R.id.thumbnailIconControl).performClick()
        // Starting playback also starts ControlsService; Robolectric only records the start
        // intent, so the service is then built from that intent here.
        waitFor("controls service started") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals("play", kitchen.mode())
        assertEquals(ControlsService::class.java.name, started.component?.className)
        // startCommand makes the service post its foreground notification, whose extras and
        // actions are checked next.
        val service = Robolectric.buildService(ControlsService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Harbour Lights", "Morning Tide", "Kitchen"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { n.extras.getCharSequence(it).toString() })
        assertEquals(listOf("Remove", "Previous", "Play/Pause", "Next"), n.actions.map { it.title })
        // Finds the action by its title, checks that its PendingIntent targets ControlsReceiver,
        // and hands the saved intent straight to a new receiver.
        val tap = { title: String ->
            looper.idleFor(Duration.ofSeconds(2))  // apart from the last press, so no double tap
            val intent = shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent
            assertEquals(ControlsReceiver::class.java.name, intent.component?.className)
            ControlsReceiver().onReceive(app, intent)
        }

        setOnline(false)
        tap("Next")  // ignored while offline
        setOnline(true)
        // Play/Pause on a playing player pauses it and leaves the index at 0.
        tap("Play/Pause")
        waitFor("paused") { kitchen.mode() == "pause" }
        assertEquals(0, kitchen.index())
        tap("Next")
        waitFor("next track, shown") { kitchen.index() == 1 && activity.playlistViewModel.playlistInfo.value?.data?.playlistCurrentIndex == 1 }
        // Moves playback 30 s into the track, so the following Previous can be seen to restart it
        // instead of going back a track.
        kitchen.execute(listOf("time", "30"))
        tap("Previous")  // a single press restarts the current track
        waitFor("track restarted") { kitchen.elapsed() < 5 }
        assertEquals(1, kitchen.index())
        tap("Remove")
        // Remove stops ControlsService.
        assertEquals(ControlsService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun mediaSessionSendsVolumeAndSeekCommands() {
        val kitchen = connect()
        val service = Robolectric.buildService(ControlsService::class.java).create().startCommand(0, 1).get()
        // The session is private to the service; a controller reaches it through this callback stub.
        val session = ReflectionHelpers.getField<MediaSessionCompat>(service, "mediaSession").mediaSession as MediaSession
        val stub = ReflectionHelpers.getField<Any>(session, "mCbStub")
        // Invokes a stub callback by name, passing a caller name and two zero ids ahead of the
        // value, then idles the looper so that the resulting command goes out.
        val call = { method: String, type: Class<*>, value: Any ->
            stub.javaClass.getMethod(method, String::class.java, Int::class.java, Int::class.java, type)
                .invoke(stub, "controller", 0, 0, value)
            looper.idle()
        }
        // Sends each direction followed by a trailing 0: adjust(1, -1) sends 1, -1, 0 as one
        // sequence, while two separate calls each end with their own 0.
        fun adjust(vararg directions: Int) {
            for (d in directions + 0) call("onAdjustVolume", Int::class.java, d)
        }
        // Waits for the command and the status read after it, which clears the pending command.
        val settled = { what: String, condition: () -> Boolean ->
            waitFor(what) { condition() && activity.playlistViewModel.playlistInfo.value?.data?.mixerVolume == kitchen.reportedVolume() }
            Thread.sleep(200)
        }

        // An absolute volume of 40 is the base for the relative steps below.
        call("onSetVolumeTo", Int::class.java, 40)
        waitFor("volumeSet") { kitchen.volume() == 40 }
        adjust(1)
        // 40 plus one step gives 43, so each step is 3.
        settled("volumeUp by the increment") { kitchen.volume() == 43 }
        adjust(-1)
        settled("volumeDown") { kitchen.volume() == 40 }
        adjust(1)
        adjust(-1)  // a new press while the up is still in flight: down, not muting
        settled("up, then down") { kitchen.volume() == 40 }
        assertFalse(kitchen.muted())
        // Up and down in a single sequence mutes the player, unlike the two separate calls just
        // before.
        adjust(1, -1)
        settled("up then down mutes") { kitchen.muted() }
        adjust(1)
        settled("up while muted unmutes") { !kitchen.muted() }
        // Unmuting brings back the volume from before the mute.
        assertEquals(40, kitchen.volume())
        // 83750 ms reaches the player as 83 s, with the milliseconds dropped.
        call("onSeekTo", Long::class.java, 83750L)
        waitFor("setTime in whole seconds") { kitchen.elapsed() == 83.0 }
    }

    @Test
    fun statusChecksFollowTheServerUntilStopped() {
        val kitchen = connect()
        setOnline(true)  // connectivity known: status checks run
        val title = { activity.findViewById<TextView>(R.id.itemTitleControl).text.toString() }
        assertEquals("Morning Tide", title())
        kitchen.execute(listOf("playlist", "index", "+1"))
        // Advancing 31 s of looper time reaches the next periodic status check, which picks up the
        // new index.
        looper.idleFor(Duration.ofSeconds(31))
        waitFor("next check shows the new track") { title() == "Salt and Rope" }

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))  // already tracking the network
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        looper.idle()
        setOnline(true)  // no longer tracked: checks stay off
        kitchen.execute(listOf("playlist", "index", "+1"))
        looper.idleFor(Duration.ofSeconds(31))
        // Gives any network call a moment of real time to return before the last idle, so a check
        // that did run would have changed the title.
        Thread.sleep(300)
        looper.idle()
        assertEquals("Salt and Rope", title())
    }
}
