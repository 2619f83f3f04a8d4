/*
 * Drives the login flow against a server started with a username and password. After launch the
 * screen shows the login error text and a LoginDialog, and the test fills the dialog's two
 * EditTexts and presses its buttons. dialog() looks the dialog up by tag every time it is called,
 * so a dialog shown again is seen as a new object. texts() collects the visible strings in the
 * dialog's view tree. A right password is checked by the playlist loading and by preference keys
 * kept per server; a wrong one by the dialog coming back with an error line.
 */
package com.midenia.xsqueezeit

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.midenia.xsqueezeit.ui.main.LoginDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 10: a server answering 401 asks for a login, kept per server and sent as Basic auth. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    /**
     * Gives null while no fragment has the LoginDialog tag or its dialog is not yet created, so
     * the polling conditions read false instead of failing.
     */
    private fun dialog() = (activity.supportFragmentManager.findFragmentById(R.id.container)!!.childFragmentManager
        .findFragmentByTag(LoginDialog.TAG) as LoginDialog?)?.dialog as AlertDialog?

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else listOf()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    /** Launches against a server that wants admin/secret, waits for the dialog and sends user/password. */
    private fun loginWith(password: String): AlertDialog {
        saveServer(startServer("admin", "secret").httpPort())
        launch()
        waitFor("login dialog") { dialog()?.isShowing == true }
        val d = dialog()!!
        assertEquals(activity.getString(R.string.error_login_error), errorText())
        assertTrue(activity.getString(R.string.server_login, "127.0.0.1:" + server!!.httpPort()) in texts(d.window!!.decorView))
        assertFalse(activity.getString(R.string.dialog_error_login) in texts(d.window!!.decorView))
        d.findViewById<EditText>(R.id.edit_username)!!.setText("admin")
        d.findViewById<EditText>(R.id.edit_password)!!.setText(password)
        d.getButton(BUTTON_POSITIVE).performClick()
        return d
    }

    @Test
    fun loginStoresCredentialsAndLoadsPlaylist() {
        loginWith("secret")
        waitFor("playlist after login") {
            activity.supportActionBar?.title == "Kitchen" && activity.findViewById<RecyclerView>(R.id.playlist).adapter?.itemCount == 6
        }
        val key = "127.0.0.1:" + server!!.httpPort()
        assertEquals("admin", prefs.getString("serverUsername$key", null))
        assertEquals("secret", prefs.getString("serverPassword$key", null))
    }

    @Test
    fun wrongPasswordAsksAgainAndCancelShowsLoginError() {
        val first = loginWith("wrong")
        // The check `it !== first` requires a new dialog instance, not the first one still on
        // screen.
        waitFor("dialog again") { dialog().let { it != null && it !== first && it.isShowing } }
        assertTrue(activity.getString(R.string.dialog_error_login) in texts(dialog()!!.window!!.decorView))
        dialog()!!.getButton(BUTTON_NEGATIVE).performClick()
        // Cancelling closes the dialog and leaves the screen on the login error text.
        waitFor("login error after cancel") { dialog() == null && errorText() == activity.getString(R.string.error_login_error) }
    }
}
