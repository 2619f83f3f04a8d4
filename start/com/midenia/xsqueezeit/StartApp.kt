package com.midenia.xsqueezeit

import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.midenia.xsqueezeit.ui.main.MainActivity
import musicserver.MusicServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: launches the real app in Robolectric, its host here, against the music
 * server stand-in (started in-process, or at -DserverPort=PORT on 127.0.0.1) and prints the main
 * screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val givenPort = System.getProperty("serverPort")?.toIntOrNull()
        val server = if (givenPort == null) MusicServer.start(0, 0, null, null) else null
        val port = givenPort ?: server!!.httpPort()
        // commit() writes at once, so both values are in place before the activity is built below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("serverIP", "127.0.0.1").putString("serverWebPort", port.toString()).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val playlist = activity.findViewById<RecyclerView>(R.id.playlist)
        val end = System.currentTimeMillis() + 20000
        // If no row arrives within 20000 ms the loop ends anyway and the printout shows an empty
        // or partial screen.
        while ((playlist.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Twenty more rounds of 50 ms, about one second, let further main-looper work finish after
        // the first rows appear.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        fun text(id: Int) = activity.findViewById<TextView>(id)?.text
        println("Title: ${activity.supportActionBar?.title}")
        println("Now playing: ${text(R.id.itemArtistControl)} - ${text(R.id.itemTitleControl)} " +
            "${text(R.id.elapsedControl)} / ${text(R.id.durationControl)}")
        // Only rows laid out within the 1080 by 5000 box exist as children, so the list printed
        // can be shorter than the adapter's item count.
        playlist.measure(0, 0)
        playlist.layout(0, 0, 1080, 5000)
        for (i in 0 until playlist.childCount) {
            val row = playlist.getChildAt(i)
            fun rowText(id: Int) = row.findViewById<TextView>(id)?.text
            println("${i + 1}. ${rowText(R.id.itemArtist)} - ${rowText(R.id.itemTitle)} ${rowText(R.id.itemDuration)}")
        }
        server?.stop()
    }
}
