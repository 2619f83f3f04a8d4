package com.midenia.xsqueezeit

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest : AppTest() {
    @Test
    fun webMenusOpenServerPagesForPlayerInBrowser() {
        val port = startServer().httpPort()
        saveServer(port)
        launch()
        // The menu is read only after this title appears, so the player from the server's data is
        // already on screen.
        waitFor("player") { activity.supportActionBar?.title == "Kitchen" }
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        val pm = shadowOf(activity.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        // Registering an activity with a default-category ACTION_VIEW filter for http makes the
        // intent resolve in Robolectric; without it nothing would start.
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        for ((id, page) in listOf(R.id.action_web to "/", R.id.action_web_settings to "/settings/index.html")) {
            menu.performIdentifierAction(id, 0)
            // nextStartedActivity takes the intent off Robolectric's queue, so each pass sees only
            // the intent from its own menu action.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent?.action)
            assertEquals("http://127.0.0.1:$port$page?player=00:04:20:aa:bb:01", intent?.dataString)
        }
        // Without a browser nothing starts and the item is disabled.
        pm.removeActivity(browser)
        menu.performIdentifierAction(R.id.action_web, 0)
        // Null here means the action started no activity at all.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(menu.findItem(R.id.action_web).isEnabled)
    }
}
