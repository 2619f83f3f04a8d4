/*
 * Drives the main screen end to end against a local server whose clock is frozen at the test's
 * start, so the elapsed time there moves only on commands. start() applies server commands to the
 * player before launch, so the screen opens at a chosen index or time, and then waits for the six
 * rows. The tests act only through views, key events and seek-bar listeners. They then wait for
 * the server state and the text on screen to agree, covering the list, the now-playing bar,
 * transport and volume.
 */
package com.midenia.xsqueezeit

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.midenia.xsqueezeit.ui.main.PlaylistAdapter
import java.time.Duration
import musicserver.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 4 (playlist), 5 (now playing), 6 (transport) and 8 (volume), driven through the screen. */
@RunWith(RobolectricTestRunner::class)
class PlaylistScreenTest : AppTest() {
    /**
     * One timestamp per test instance, shared with the server's clock in start().
     */
    private val now = System.currentTimeMillis()
    private val playlist get() = activity.findViewById<RecyclerView>(R.id.playlist)

    /** Kitchen with the given commands applied, the stand-in's clock frozen, the app launched on it. */
    private fun start(vararg commands: List<String>): Player {
        val server = startServer()
        server.setClock { now }
        val kitchen = server.player("00:04:20:aa:bb:01")
        commands.forEach { kitchen.execute(it) }
        saveServer(server.httpPort())
        launch()
        waitFor("playlist") { playlist.adapter?.itemCount == 6 }
        return kitchen
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun row(position: Int) = playlist.findViewHolderForAdapterPosition(position)!!.itemView
    private fun iconOf(v: ImageView) = shadowOf(v.drawable).createdFromResId
    /**
     * Each pair is (action, keycode), sent in the given order, and that order matters when two
     * keys are held together.
     */
    private fun key(vararg events: Pair<Int, Int>) = events.forEach { activity.dispatchKeyEvent(KeyEvent(it.first, it.second)) }

    @Test
    fun playlistShowsEveryTrackCurrentMarkedScrolledAndFilled() {
        val kitchen = start(listOf("playlist", "index", "3"))
        val layout = playlist.layoutManager as LinearLayoutManager
        // The list scrolls so that current row 3 is laid out and the first visible row is past 0.
        waitFor("scrolled to the current track") { layout.findFirstVisibleItemPosition() > 0 && playlist.findViewHolderForAdapterPosition(3) != null }
        // Only the current row shows iconDuration.
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.iconDuration).visibility)
        assertEquals(View.GONE, row(4).findViewById<View>(R.id.iconDuration).visibility)
        // Row 5 shows its duration as m:ss.
        assertEquals("4:24", row(5).findViewById<TextView>(R.id.itemDuration).text.toString())
        assertTrue("fast scroller", playlist.itemDecorationCount > 0)
        // Rows before the current one came as placeholders; they are fetched as they are bound.
        playlist.scrollToPosition(0)
        // The adapter's titles must equal the server's titles in order, which needs the
        // placeholder rows 0 to 2 fetched.
        waitFor("placeholders filled") { (playlist.adapter as PlaylistAdapter).currentList.map { it.title } == kitchen.tracks().map { it.title() } }
        waitFor("first row shown") { playlist.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.itemTitle)?.text == "Morning Tide" }
    }

    @Test
    fun nowPlayingBarShowsTrackTimesAndCover() {
        start(listOf("playlist", "index", "1"), listOf("time", "100"))
        waitFor("now playing") { text(R.id.itemTitleControl) == "Salt and Rope" }
        assertEquals("Harbour Lights", text(R.id.itemArtistControl))
        // At 100 s, the 3:18 track shows 1:40 elapsed and -1:38 left.
        assertEquals("1:40 -1:38", text(R.id.elapsedControl) + " " + text(R.id.durationControl))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Two seconds of looper time move the bar to 1:42 while the server clock stays frozen, so
        // the app ticks the time itself.
        assertEquals("1:42 -1:36", text(R.id.elapsedControl) + " " + text(R.id.durationControl))
        click(R.id.durationControl)
        // Tapping durationControl switches between time left and total duration; a second tap
        // switches back.
        assertEquals("3:18", text(R.id.durationControl))
        click(R.id.durationControl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("1:43 -1:35", text(R.id.elapsedControl) + " " + text(R.id.durationControl))
        waitFor("cover from the server") { activity.findViewById<ImageView>(R.id.thumbnailControl).drawable is BitmapDrawable }
        click(R.id.thumbnailIconControl) // pause: the stand-in's clock is frozen at 100 s
        // After pausing, the elapsed time falls back to the server's 1:40.
        waitFor("paused") { text(R.id.elapsedControl) == "1:40" && !activity.playlistViewModel.isPlaying() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("1:40", text(R.id.elapsedControl)) // no tick while paused
    }

    @Test
    fun transportControlsChangeServerStateAndScreenFollows() {
        prefs.edit().putInt("doubleTapSpeed", 0).commit() // every tap a single tap
        val kitchen = start()
        val playPause = activity.findViewById<ImageView>(R.id.thumbnailIconControl)!!
        click(R.id.thumbnailIconControl)
        waitFor("playing") { kitchen.mode() == "play" && iconOf(playPause) == R.drawable.ic_round_pause_24 }
        // Space toggles play and pause as the play button does.
        key(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_SPACE, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_SPACE)
        waitFor("paused by space") { kitchen.mode() == "pause" && iconOf(playPause) == R.drawable.ic_round_play_arrow_24 }
        click(R.id.nextButton)
        waitFor("next") { kitchen.index() == 1 && text(R.id.itemTitleControl) == "Salt and Rope" }
        // Tapping a row's info section jumps to that index and plays it.
        row(3).findViewById<View>(R.id.itemInfoSection).performClick()
        waitFor("tapped track") { kitchen.index() == 3 && kitchen.mode() == "play" && text(R.id.itemTitleControl) == "Paper Planes" }
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // The listener is called as a touch would call it: start, move, stop. Progress 150 maps to
        // half of the 187.4 s track, which is 93.7 s and is shown as 1:33.
        shadowOf(seekBar).onSeekBarChangeListener.run {
            onStartTrackingTouch(seekBar)
            seekBar.progress = 150
            onStopTrackingTouch(seekBar)
        }
        // The status read after the seek is in before the next tap, so it cannot land after that tap's.
        waitFor("seek to half") { kitchen.elapsed() == 187.4 / 2 && text(R.id.elapsedControl) == "1:33" &&
            activity.playlistViewModel.playlistInfo.value?.data?.time == 187.4 / 2 }
        click(R.id.previousButton)
        // A single previous tap restarts the current track, so index 3 stays and the time goes to
        // 0.
        waitFor("restart") { kitchen.index() == 3 && kitchen.elapsed() == 0.0 && text(R.id.elapsedControl) == "0:00" }
        prefs.edit().putInt("doubleTapSpeed", 60000).commit() // the next tap is a double tap
        click(R.id.previousButton)
        waitFor("previous track") { kitchen.index() == 2 && text(R.id.itemTitleControl) == "Lighthouse Keeper" }
    }

    @Test
    fun volumePopupAndKeysSetServerVolume() {
        // With steps of 5, volume down goes from 100 to 95 and plus goes back to 100.
        prefs.edit().putInt("volumeIncrements", 5).commit()
        val kitchen = start()
        shadowOf(activity).clickMenuItem(R.id.action_volume)
        val popup = activity.volumeWindow!!
        assertTrue(popup.isShowing)
        val bar = popup.contentView.findViewById<SeekBar>(R.id.volume_bar)
        val down = popup.contentView.findViewById<View>(R.id.volume_down)
        // The bar opens at the player's volume, 50.
        assertEquals(50, bar.progress)
        shadowOf(bar).onSeekBarChangeListener.run {
            onStartTrackingTouch(bar)
            bar.progress = 70
            onStopTrackingTouch(bar)
        }
        waitFor("bar sets volume") { kitchen.volume() == 70 }
        down.performClick()
        // The server reports a muted volume as negative: the down button shows mute from that.
        waitFor("muted") { kitchen.muted() && activity.playlistViewModel.playlistInfo.value?.data?.mixerVolume == -70 }
        assertEquals(R.drawable.ic_round_volume_mute_24, shadowOf(down.background).createdFromResId)
        down.performClick()
        waitFor("unmuted") { !kitchen.muted() && activity.playlistViewModel.playlistInfo.value?.data?.mixerVolume == 70 }
        // Unmuted, the down button's background goes back to the volume-down icon.
        assertEquals(R.drawable.ic_round_volume_down_24, shadowOf(down.background).createdFromResId)
        popup.contentView.findViewById<View>(R.id.volume_up).performClick()
        waitFor("up sets 100") { kitchen.volume() == 100 }
        key(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_VOLUME_DOWN)
        waitFor("volume down key") { kitchen.volume() == 95 }
        key(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_PLUS, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_PLUS)
        waitFor("plus key") { kitchen.volume() == 100 }
        // Volume up held while volume down is pressed and released mutes the player and leaves its
        // volume at 100.
        key(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.ACTION_UP to KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_VOLUME_UP)
        waitFor("both keys mute") { kitchen.muted() && kitchen.volume() == 100 }
    }
}
