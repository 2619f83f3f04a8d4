/*
 * Checks what a launch sets up: the application class, the action bar title, PlaylistFragment in
 * the container and both notification channels. The title shows the app name at first and changes
 * to the player's name once the server has answered.
 */
package com.midenia.xsqueezeit

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.midenia.xsqueezeit.ui.main.PlaylistFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startShowsPlaylistScreenAndMakesChannels() {
        saveServer(startServer().httpPort())
        launch()
        assertTrue(activity.application is XSqueezeItApp)
        assertEquals("XSqueezeIt", activity.supportActionBar?.title)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PlaylistFragment)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(activity.getString(R.string.nowplaying_notification_channel_id)))
        assertNotNull(nm.getNotificationChannel(activity.getString(R.string.download_notification_channel_id)))
        // The player's name comes later than the rest, so this one is waited for.
        waitFor("player name as title") { activity.supportActionBar?.title == "Kitchen" }
    }
}
