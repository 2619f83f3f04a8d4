/*
 * Checks the settings screen reached from the main menu, and what some of its preferences do. The
 * SettingsActivity is built from the intent the menu click started, and its SettingsFragment is
 * read directly. enter() stores a value only when the change listener accepts it, so refused IPs
 * and ports leave the stored value as it was. The notification switch is checked through the
 * services the application stops and starts. keepScreenOn is checked through the window flag after
 * a pause and resume.
 */
package com.midenia.xsqueezeit

import android.os.Looper
import android.view.WindowManager
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.midenia.xsqueezeit.ui.settings.SettingsActivity
import com.midenia.xsqueezeit.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /** As the EditTextPreference dialog saves an entry. */
    private fun enter(p: EditTextPreference, value: String) { if (p.callChangeListener(value)) p.text = value }

    @Test
    fun settingsMenuOpensPreferencesThatCheckAndStoreValues() {
        saveServer(startServer().httpPort())
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val f = screen.supportFragmentManager.findFragmentById(R.id.settingsContainer) as SettingsFragment
        // Each of these keys must exist in the fragment's preference tree.
        for (key in listOf("volumeIncrements", "doubleTap", "doubleTapSpeed", "autoPlay", "keepScreenOn", "hideAds"))
            assertNotNull(key, f.findPreference(key))
        assertEquals(screen.getString(R.string.version, screen.getString(R.string.versionName)), f.findPreference<Preference>("contactUs")!!.title)

        // An empty IP is refused, so serverIP stays 127.0.0.1.
        enter(f.findPreference("serverIP")!!, "")
        assertEquals("127.0.0.1", prefs.getString("serverIP", null))
        val port = f.findPreference<EditTextPreference>("serverWebPort")!!
        // Only 9001 is kept: 65536 is past the largest port, 65535, and 90x1 is not a number.
        for (value in listOf("9001", "65536", "90x1")) enter(port, value)
        assertEquals("9001", prefs.getString("serverWebPort", null))

        f.findPreference<SeekBarPreference>("refreshDelay")!!.value = 10
        assertEquals(10, prefs.getInt("refreshDelay", 0))
        // The running repository picks up the new setting and gives a 10 s delay.
        assertEquals(10.0, activity.playlistViewModel.playlistRepository.getNextCheckDelay(null), 0.0)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        val notification = f.findPreference<SwitchPreferenceCompat>("showNotification")!!
        // Switching off stops ControlsService once the looper runs; switching on again starts it
        // and stores true.
        notification.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ControlsService::class.java.name, app.nextStoppedService?.component?.className)
        notification.performClick()
        assertEquals(ControlsService::class.java.name, app.nextStartedService?.component?.className)
        assertTrue(prefs.getBoolean("showNotification", false))
    }

    @Test
    fun keepScreenOnSetsWindowFlagOnResume() {
        saveServer(startServer().httpPort())
        prefs.edit().putBoolean("keepScreenOn", true).commit()
        launch()
        val keepOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(keepOn())
        prefs.edit().putBoolean("keepScreenOn", false).commit()
        // The flag is set on resume, so pausing and resuming picks up the changed preference.
        controller!!.pause().resume()
        assertEquals(false, keepOn())
    }
}
