/*
 * Launches the app twice against one local server. The first activity is fully paused, stopped and
 * destroyed between runs, so the second launch chooses a player afresh from the preferences.
 */
package com.midenia.xsqueezeit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the player chosen on connecting is the saved one, else the playing one, else the first. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest : AppTest() {
    @Test
    fun savedPlayerWinsOverPlayingWhichWinsOverFirst() {
        saveServer(startServer().httpPort())
        server!!.player("00:04:20:aa:bb:02").execute(listOf("play"))
        // This saved id is expected to show as Garage and differs from the playing player ...02.
        prefs.edit().putString("CURRENT_PLAYER", "00:04:20:aa:bb:03").commit()
        launch()
        waitFor("saved player as title") { activity.supportActionBar?.title == "Garage" }
        assertEquals("Stand-in Music Server", activity.playlistViewModel.currentServer.value?.data?.name)
        controller!!.pause().stop().destroy()
        prefs.edit().remove("CURRENT_PLAYER").commit()
        launch()
        waitFor("playing player as title") { activity.supportActionBar?.title == "Living Room" }
        // The player chosen on the second launch is written back under CURRENT_PLAYER.
        assertEquals("00:04:20:aa:bb:02", prefs.getString("CURRENT_PLAYER", null))
    }
}
