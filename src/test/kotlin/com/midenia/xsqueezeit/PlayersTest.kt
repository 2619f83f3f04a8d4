/*
 * Covers the players and servers sub-menus in the toolbar. entries() opens a sub-menu the way a
 * tap does and turns its visible items into strings, with a trailing * on the checked one, so a
 * whole menu state is compared as one list. pick() fires an item by its title. shows() checks the
 * action bar title, the row count and the first row's title in one condition. The second server is
 * started inside one test and stopped after each test.
 */
package com.midenia.xsqueezeit

import android.view.Menu
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import musicserver.MusicServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayersTest : AppTest() {
    /**
     * Set only by the servers test; while it is null, stopSecond does nothing.
     */
    private var second: MusicServer? = null
    private val menu: Menu get() = activity.findViewById<Toolbar>(R.id.toolbar).menu

    /** Opens the sub-menu as a tap does and gives its visible entries, checked ones marked with *. */
    private fun entries(id: Int) = menu.findItem(id).subMenu!!.let { sub ->
        menu.performIdentifierAction(id, 0)
        (0 until sub.size()).map { sub.getItem(it) }.filter { it.isVisible }.map { "${it.title}${if (it.isChecked) "*" else ""}" }
    }

    /**
     * first() throws when no item has that title, so a missing entry fails at the pick.
     */
    private fun pick(menuId: Int, title: String) = menu.findItem(menuId).subMenu!!.let { sub ->
        sub.performIdentifierAction((0 until sub.size()).map { sub.getItem(it) }.first { it.title == title }.itemId, 0)
    }

    /**
     * Row 0's view holder is null until the row is bound, so the condition stays false rather than
     * throwing before layout.
     */
    private fun shows(title: String, rows: Int, first: String) = activity.supportActionBar?.title == title &&
        activity.findViewById<RecyclerView>(R.id.playlist).let { rv -> rv.adapter?.itemCount == rows &&
            rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.itemTitle)?.text == first }

    @After
    fun stopSecond() { second?.stop() }

    @Test
    fun playersMenuSwitchesPlayerAndRescans() {
        saveServer(startServer().httpPort())
        launch()
        waitFor("Kitchen playlist") { shows("Kitchen", 6, "Morning Tide") }
        // Rescan comes first, then the players in the order the server lists them, with the
        // current one checked.
        assertEquals(listOf("Rescan", "Kitchen*", "Living Room", "Garage"), entries(R.id.menu_players))
        pick(R.id.menu_players, "Living Room")
        waitFor("Living Room playlist") { shows("Living Room", 5, "Copper Sky") }
        // The picked player is stored by its id under CURRENT_PLAYER.
        assertEquals("00:04:20:aa:bb:02", prefs.getString("CURRENT_PLAYER", null))

        pick(R.id.menu_players, "Rescan")
        // Right after Rescan, the sub-menu holds only the loading entry and Rescan until the
        // players come back.
        assertEquals(listOf(activity.getString(R.string.server_loading), "Rescan"), entries(R.id.menu_players))
        // The Living Room choice survives the rescan, and the playlist stays on it.
        waitFor("players again") { entries(R.id.menu_players) == listOf("Rescan", "Kitchen", "Living Room*", "Garage") &&
            shows("Living Room", 5, "Copper Sky") }
    }

    @Test
    fun serversMenuListsStoredServersAcrossLaunchesAndLoadsPicked() {
        val first = startServer().httpPort()
        saveServer(first)
        launch()
        waitFor("first server") { shows("Kitchen", 6, "Morning Tide") }
        assertEquals(listOf("Rescan", "Stand-in Music Server*"), entries(R.id.menu_servers))
        // Tears down the first activity; the next launch starts again from the same preferences.
        controller!!.pause().stop().destroy()

        // Another server set (as in the settings), and the app launched again: both are listed.
        second = MusicServer.start(0, 0, null, null, null, "Second Server")
        saveServer(second!!.httpPort())
        launch()
        // Three entries means Rescan plus both servers, so the first server was kept from the
        // earlier launch.
        waitFor("second server") { shows("Kitchen", 6, "Morning Tide") && entries(R.id.menu_servers).size == 3 }
        assertEquals(listOf("Rescan", "Stand-in Music Server", "Second Server*"), entries(R.id.menu_servers))
        pick(R.id.menu_servers, "Stand-in Music Server")
        waitFor("first server again") { entries(R.id.menu_servers) == listOf("Rescan", "Stand-in Music Server*", "Second Server") &&
            shows("Kitchen", 6, "Morning Tide") }
        // Picking the first server writes its port back into serverWebPort.
        assertEquals(first.toString(), prefs.getString("serverWebPort", null))
    }
}
