/*
 * Presses Back as key events and looks for the exit message among the visible TextViews of the
 * whole window. It checks that the message disappears after five seconds of looper time and that a
 * second press while it shows finishes the activity.
 */
package com.midenia.xsqueezeit

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 18: Back once shows the exit snackbar, a second Back within 5 s leaves. */
@RunWith(RobolectricTestRunner::class)
class ExitTest : AppTest() {
    /**
     * Collects, depth first, the text of every shown TextView under a view.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else listOf()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backTwiceWithinFiveSecondsExits() {
        saveServer(startServer().httpPort())
        launch()
        val exit = activity.getString(R.string.tap_exit)
        back()
        waitFor("exit snackbar") { exit in texts(activity.window.decorView) }
        // Once 5 s have passed, the first press no longer counts, so the next Back only shows the
        // message again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("snackbar gone after 5 s") { exit !in texts(activity.window.decorView) }
        back()
        waitFor("exit snackbar again") { exit in texts(activity.window.decorView) }
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
    }
}
