/*
 * Checks that the toolbar's shuffle, repeat, mute and power items change the player on the server
 * and that the menu follows them. Each item is fired with performIdentifierAction. The test then
 * waits until both the player's state on the server and the item's title or icon match, instead of
 * asserting at once. Icons are compared by the resource id their drawable was created from.
 */
package com.midenia.xsqueezeit

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModesTest : AppTest() {
    @Test
    fun modesCycleServerStateAndMenu() {
        val server = startServer()
        saveServer(server.httpPort())
        launch()
        val rv = activity.findViewById<RecyclerView>(R.id.playlist)
        waitFor("playlist") { (rv.adapter?.itemCount ?: 0) == 6 }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val kitchen = server.player("00:04:20:aa:bb:01")
        fun item(id: Int) = menu.findItem(id)
        fun icon(id: Int) = shadowOf(item(id).icon).createdFromResId
        // Three taps move shuffle from 0 to 1, then to 2, then back to 0. Each triple holds the
        // mode reached, the title the item then shows and its icon.
        for ((mode, title, iconRes) in listOf(Triple(1, R.string.shuffleByAlbum, R.drawable.ic_round_shuffle_24),
                Triple(2, R.string.noShuffle, R.drawable.ic_round_shuffle_album), Triple(0, R.string.defaultShuffleMenu, R.drawable.ic_round_shuffle_24))) {
            menu.performIdentifierAction(R.id.action_shuffle, 0)
            waitFor("shuffle $mode") { kitchen.shuffle() == mode && item(R.id.action_shuffle).title == activity.getString(title) && icon(R.id.action_shuffle) == iconRes }
        }
        // Repeat is only driven to 1 and then to 2 here, and only its icon is checked.
        for ((mode, iconRes) in listOf(1 to R.drawable.ic_round_repeat_one_24, 2 to R.drawable.ic_round_repeat_24)) {
            menu.performIdentifierAction(R.id.action_repeat, 0)
            waitFor("repeat $mode") { kitchen.repeat() == mode && icon(R.id.action_repeat) == iconRes }
        }
        menu.performIdentifierAction(R.id.action_mute_unmute, 0)
        // A muted player reports its volume as negative: -50 while the volume is 50, and back to
        // 50 after unmute.
        waitFor("muted") { kitchen.reportedVolume() == -50 && item(R.id.action_mute_unmute).title == activity.getString(R.string.unMuteMenu) }
        menu.performIdentifierAction(R.id.action_mute_unmute, 0)
        waitFor("unmuted") { kitchen.reportedVolume() == 50 && item(R.id.action_mute_unmute).title == activity.getString(R.string.defaultMuteMenu) }
        menu.performIdentifierAction(R.id.action_on_off, 0)
        waitFor("off") { !kitchen.power() }
    }
}
