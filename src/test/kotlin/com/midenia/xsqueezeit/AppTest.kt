package com.midenia.xsqueezeit

import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.midenia.xsqueezeit.ui.main.MainActivity
import musicserver.MusicServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the real app in Robolectric against the music server stand-in on 127.0.0.1.
 */
abstract class AppTest {
    var server: MusicServer? = null
    var controller: ActivityController<MainActivity>? = null
    /**
     * Throws if launch() has not run.
     */
    val activity get() = controller!!.get()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Any scan the app starts broadcasts to 127.0.0.1 only. */
    @Before
    fun loopbackWifi() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
        .setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007F; netmask = -1 })

    /**
     * Port 0 asks for any free HTTP port, read back with httpPort(); kept in server so tearDown
     * stops it.
     */
    fun startServer(user: String? = null, password: String? = null, udpPort: Int = 0): MusicServer =
        MusicServer.start(0, udpPort, user, password).also { server = it }

    /**
     * commit writes synchronously, so the next launch reads these values.
     */
    fun saveServer(port: Int) = prefs.edit().putString("serverIP", "127.0.0.1").putString("serverWebPort", port.toString()).commit()

    /** A stand-in that asks for a login, saved with its credentials as the login dialog stores them. */
    fun saveServerWithLogin(): Int = startServer("u", "p").httpPort().also { port ->
        saveServer(port)
        // Keys end in ip:port, so the credentials apply to that one server only.
        prefs.edit().putString("serverUsername127.0.0.1:$port", "u").putString("serverPassword127.0.0.1:$port", "p").commit()
    }

    /** The message the playlist screen shows, if any. */
    fun errorText() = activity.findViewById<TextView>(R.id.playlistErrorDisplay).takeIf { it.isShown }?.text?.toString()

    /** Sets the active network (null: none) and sends the connectivity broadcast the app listens to. */
    fun setNetwork(info: NetworkInfo?) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun launch(): MainActivity {
        // setup() runs create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper until the condition holds, the app's network calls running on their own threads. */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs posted main-thread work first, so results from network threads are applied
            // before the check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Short sleep gives network threads time without a busy loop.
            Thread.sleep(20)
        }
    }

    @After
    fun tearDown() {
        // Null-safe for tests that never launched or never started a server.
        controller?.pause()?.stop()?.destroy()
        server?.stop()
    }
}
