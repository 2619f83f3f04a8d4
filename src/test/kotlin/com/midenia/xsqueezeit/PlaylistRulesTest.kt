/*
 * Tests PlaylistRepository and the models without the screen. repo() builds the repository through
 * AppReplaceableModule against a server whose clock is frozen, and points it at one player. tap()
 * and status() call its suspend functions with runBlocking; status() then runs the main looper.
 * The double-tap rules for playPause, previousTrack and nextTrack follow the doubleTap and
 * doubleTapSpeed preferences. getNextCheckDelay is checked from the refreshDelay setting down to
 * MIN_CHECK_DELAY. Gson-parsed PlaylistInfo and ServerResult are checked field by field, including
 * the defaults for missing keys.
 */
package com.midenia.xsqueezeit

import android.os.Looper
import com.google.gson.Gson
import com.midenia.xsqueezeit.di.AppReplaceableModule
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.models.TrackInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules transport, volume and polling rest on, in PlaylistRepo and the models. */
@RunWith(RobolectricTestRunner::class)
class PlaylistRulesTest : AppTest() {
    /**
     * Looks the player up again on each access, so repo() must have started the server first.
     */
    private val kitchen get() = server!!.player("00:04:20:aa:bb:01")

    /** The app's repository (AppModule's providers, the app's preferences) on the stand-in's Kitchen. */
    private fun repo(): PlaylistRepository {
        // The clock is frozen at this moment, so elapsed times on the server stay where the
        // commands put them.
        val now = System.currentTimeMillis()
        val port = startServer().also { it.setClock { now } }.httpPort()
        // currentServer and playerId are set by hand, so the repository talks to this server
        // without any screen picking one.
        return AppReplaceableModule.providePlaylistRepository(RuntimeEnvironment.getApplication()).apply {
            currentServer = Resource.success(ServerResult("127.0.0.1", port.toString()))
            playerId = kitchen.id()
        }
    }

    private fun PlaylistRepository.tap(action: String) = runBlocking { sendPlaylistAction(action) }
    private fun PlaylistRepository.status() {
        runBlocking { getPlaylistStatus(null) }
        // Runs whatever is queued on the main looper before the next step reads state.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * commit() writes at once, so the next tap already reads the new speed.
     */
    private fun speed(ms: Int) = prefs.edit().putInt("doubleTapSpeed", ms).commit()

    @Test
    fun doubleTapPreviousAndNextWrap() {
        val repo = repo()
        // With 60000 ms, any two taps in this test count as a double tap; with 0, every tap is a
        // single one.
        speed(60000)
        repo.tap("playPause") // the first tap is a single tap: pause toggles play
        assertEquals("play", kitchen.mode())
        repo.tap("playPause") // within doubleTapSpeed: power
        assertFalse(kitchen.power())
        prefs.edit().putBoolean("doubleTap", false).commit()
        repo.tap("playPause") // a double tap, but double tap is off: pause (which powers on)
        assertTrue(kitchen.power())
        prefs.edit().putBoolean("doubleTap", true).commit()
        speed(0)
        repo.tap("playPause") // outside doubleTapSpeed: pause
        assertTrue(kitchen.power() && kitchen.mode() == "pause")

        kitchen.execute(listOf("playlist", "index", "3"))
        kitchen.execute(listOf("time", "50"))
        // The status is read first, so the repository works from index 3 at 50 s.
        repo.status()
        repo.tap("previousTrack") // single: restart the current track
        assertTrue(kitchen.index() == 3 && kitchen.elapsed() == 0.0)
        speed(60000)
        repo.tap("previousTrack") // double: previous track
        assertEquals(2, kitchen.index())

        kitchen.execute(listOf("playlist", "index", "5"))
        repo.status()
        repo.tap("nextTrack") // single: +1 (the stand-in wraps to 0); its status is not yet delivered
        repo.tap("nextTrack") // double from the last track (5 of 6): wraps to the first, 0
        assertEquals(0, kitchen.index())
    }

    @Test
    fun nextCheckDelayBounds() {
        val repo = repo()
        repo.playerId = "00:04:20:aa:bb:03" // empty playlist: the refreshDelay setting
        repo.status()
        // With no track, the delay is the refreshDelay setting: 30 by default, 60 once it is set.
        assertEquals(30.0, repo.getNextCheckDelay(null), 0.0)
        prefs.edit().putInt("refreshDelay", 60).commit()
        assertEquals(60.0, repo.getNextCheckDelay(null), 0.0)
        repo.playerId = kitchen.id() // 241.5 s track
        repo.status()
        assertEquals(60.0, repo.getNextCheckDelay(null), 0.0) // 242.5 s left: capped
        kitchen.execute(listOf("time", "200"))
        repo.status()
        assertEquals(37.5, repo.getNextCheckDelay(null), 0.0) // 5 s before the end
        kitchen.execute(listOf("time", "240"))
        repo.status()
        // Near the end of the track, the delay falls to MIN_CHECK_DELAY.
        assertEquals(PlaylistRepository.MIN_CHECK_DELAY, repo.getNextCheckDelay(null), 0.0)
    }

    @Test
    fun durationArtUrlAndDeserializers() {
        // Fractions are dropped (65.9 gives 1:05), and an hour field appears only from 3600 s on
        // (3725.9 gives 1:02:05, 3599 gives 59:59).
        assertEquals(listOf("0:00", "1:05", "59:59", "1:02:05"), listOf(0.0, 65.9, 3599.0, 3725.9).map { TrackInfo.formatDuration(it) })
        // A null art path gives null. A path with a leading slash is added to the base as it is, a
        // relative one gets a slash, and an absolute URL is kept.
        assertNull(TrackInfo.getArtUrl("http://h:9000", null))
        assertEquals("http://h:9000/music/c1/cover", TrackInfo.getArtUrl("http://h:9000", "/music/c1/cover"))
        assertEquals("http://h:9000/imageproxy/x", TrackInfo.getArtUrl("http://h:9000", "imageproxy/x"))
        assertEquals("https://a/b.jpg", TrackInfo.getArtUrl("http://h:9000", "https://a/b.jpg"))

        val gson = Gson()
        // Flags given as 1 become booleans, the string "1" becomes the Int index 1, and keys with
        // spaces such as mixer volume are mapped.
        val info = gson.fromJson("""{"player_connected":1,"power":1,"mode":"play","time":12.5,"can_seek":1,
            "mixer volume":-40,"playlist repeat":2,"playlist shuffle":1,"playlist_cur_index":"1","playlist_tracks":6,
            "playlist_loop":[{"playlist index":1,"id":1002,"title":"T","artist":"A","album":"B","duration":198.5,
            "coverid":"c1","coverart":"1","artwork_url":"0"},{"playlist index":2,"remote_title":"Radio","url":"http://r/s"}]}""",
            PlaylistInfo::class.java)
        // canPowerOff is null because the JSON has no such key.
        assertEquals(listOf(true, true, "play", 12.5, true, -40, 2, 1, 1, 6, null),
            info.run { listOf(playerConnected, power, mode, time, canSeek, mixerVolume, playlistRepeat, playlistShuffle, playlistCurrentIndex, playlistTracks, canPowerOff) })
        info.debug() // prints without the tracks, and keeps them
        val (track, stream) = info.tracksInfo!!
        // id comes out as a String and art is built from coverid as /music/c1. artUrl stays null
        // for "0", and coverart "1" becomes true.
        assertEquals(listOf(1, "1002", "T", "A", "B", 198.5, "/music/c1", null, true, false),
            track.run { listOf(playlistIndex, id, title, artist, album, duration, art, artUrl, coverArt, toUpdate) })
        // A stream entry takes remote_title as its title, with an empty artist and zero duration.
        assertEquals(listOf(2, "Radio", "", 0.0, null), stream.run { listOf(playlistIndex, title, artist, duration, art) })
        val empty = gson.fromJson("{}", PlaylistInfo::class.java)
        // Missing keys give false, null, -1 for the current index, 0 and 0.0, and no track list.
        assertEquals(listOf(false, null, -1, 0, 0.0, null), empty.run { listOf(playerConnected, power, playlistCurrentIndex, playlistTracks, time, tracksInfo) })

        val server = gson.fromJson("""{"ip":"10.0.0.2","httpport":"9000","libraryname":"Lib","player count":1,
            "players_loop":[{"playerid":"p1","ip":"10.0.0.3:1","playerindex":0,"connected":1,"isplaying":"0","name":"K"},
            {"playerid":"p2","playerindex":1}]}""",
            ServerResult::class.java)
        // serverUrl joins ip and httpport; loginError is false when there is no errorCode.
        assertEquals(listOf("10.0.0.2:9000", "Lib", 1, false), server.run { listOf(serverUrl, name, playerCount, loginError) })
        // isplaying "0" becomes false; an absent power stays null.
        assertEquals(listOf("p1", true, false, null, "K"), server.playersInfo!![0].run { listOf(playerId, connected, isPlaying, power, name) })
        // A player without a name falls back to Player.
        assertEquals(listOf("p2", null, "Player"), server.playersInfo!![1].run { listOf(playerId, ip, name) }) // no address
        val unnamed = gson.fromJson("""{"ip":"10.0.0.2","httpport":"9000","errorCode":401}""", ServerResult::class.java)
        // errorCode 401 sets loginError; without libraryname, the name is the ip.
        assertEquals(listOf("10.0.0.2", null, null, true), unnamed.run { listOf(name, playerCount, playersInfo, loginError) })
    }
}
