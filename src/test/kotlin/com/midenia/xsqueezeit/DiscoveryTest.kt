/*
 * Runs with no saved server. The app scans, connects to the server that answers and shows its
 * playlist. The servers menu then lists Rescan and the server found, and Rescan clears the stored
 * servers before finding the server again. With nothing listening on the discovery port, the
 * no-server message appears.
 */
package com.midenia.xsqueezeit

import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: UDP discovery on 127.0.0.1:3483 (the broadcast address comes from the DhcpInfo AppTest sets). */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest : AppTest() {
    private fun rows() = activity.findViewById<RecyclerView>(R.id.playlist).adapter?.itemCount

    @Test
    fun scanFindsServerListsItConnectsAndRescans() {
        // Stored servers are keyed by IP and HTTP port, not by the UDP port.
        val key = "127.0.0.1:" + startServer(udpPort = 3483).httpPort()
        launch()
        waitFor("server found and its playlist shown") { activity.supportActionBar?.title == "Kitchen" && rows() == 6 }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.menu_servers, 0)
        val servers = menu.findItem(R.id.menu_servers).subMenu!!
        assertEquals(listOf("Rescan", "Stand-in Music Server"), (0 until servers.size()).map { servers.getItem(it).title.toString() })
        assertTrue(servers.getItem(1).isChecked)
        servers.performIdentifierAction(R.id.servers_rescan, 0)
        // Checked right after Rescan and before the looper runs, so the clearing must happen
        // synchronously.
        assertTrue(activity.playlistViewModel.storedServers.isEmpty())
        waitFor("server found again") { activity.playlistViewModel.storedServers.keys == setOf(key) && rows() == 6 }
    }

    @Test
    fun scanWithNoAnswerShowsNoServer() {
        launch()
        waitFor("no server message") {
            activity.findViewById<TextView>(R.id.playlistErrorDisplay).run { isShown && text == activity.getString(R.string.error_no_server) }
        }
    }
}
