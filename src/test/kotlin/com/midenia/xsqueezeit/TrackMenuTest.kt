/*
 * Tests the popup menu that a long press on a playlist row opens, against a server that needs a
 * login. pick() long-presses row 1 and clicks the entry with that title in the latest popup's
 * ListView. snackbar() waits for a message and then moves time on so that the next message can
 * show. Share is checked through the clipboard text. Download is checked through the storage
 * permission round, the requests DownloadManager gets with the stored login, and how long the
 * completion receiver lives.
 */
package com.midenia.xsqueezeit

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TrackMenuTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Long-presses the second row and picks the popup menu entry with that title. */
    private fun pick(title: Int) {
        val rv = activity.findViewById<RecyclerView>(R.id.playlist)
        rv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.itemInfoSection).performLongClick()
        waitFor("popup menu") { shadowOf(app).latestPopupWindow?.isShowing == true }
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        // Entries are matched by their localized title; first() throws when none matches.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == activity.getString(title) }
        // performItemClick is given the row view, its position and its id, as the ListView passes
        // them on a tap.
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
    }

    /** Waits for the snackbar with that text, then lets it time out so that the next one can show. */
    private fun snackbar(text: String) {
        waitFor("snackbar $text") { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == text }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
    }

    @Test
    fun longPressSharesDetailsAndDownloadsWithLogin() {
        val port = saveServerWithLogin()
        launch()
        val rv = activity.findViewById<RecyclerView>(R.id.playlist)
        // Row 1, Salt and Rope, is the track the menu acts on.
        waitFor("row") { rv.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.itemTitle)?.text == "Salt and Rope" }

        pick(R.string.share)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        // Each field is on its own line. The file URL keeps its percent escapes, and the art URL
        // is built from this server's host and port.
        assertEquals("Artist: Harbour Lights\nTitle: Salt and Rope\nAlbum: Coastline\nDuration: 3:18\n" +
            "File: file:///music/Harbour%20Lights/Coastline/02%20Salt%20and%20Rope.mp3\n" +
            "Art URL: http://127.0.0.1:$port/music/a1b2c301/cover\nPart of a compilation: No\nPlaylist index: 1\nID: 1002\n",
            clip.getItemAt(0).text)
        snackbar(activity.getString(R.string.details_copied_clipboard, "Salt and Rope"))

        // Download asks for storage; denied, nothing is enqueued; granted, the request goes out with the login.
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        var asked: ShadowActivity.PermissionsRequest? = null
        // The same flow runs twice, first with the permission denied and then with it granted.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            pick(R.string.download)
            // asked holds the previous request, so `!==` waits for a new one in each round.
            waitFor("permission asked") { shadowOf(activity).lastRequestedPermission.let { it != null && it !== asked } }
            asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The answer comes back the way the system delivers it.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            // The denied round shows an error; the granted round names the file being downloaded.
            snackbar(if (result == PackageManager.PERMISSION_GRANTED) activity.getString(R.string.downloading, "02 Salt and Rope.mp3")
                else activity.getString(R.string.error_download_denied))
            // requestCount counts across both rounds: 0 after the denial, 1 after the grant.
            assertEquals(if (result == PackageManager.PERMISSION_GRANTED) 1 else 0, dm.requestCount)
        }
        val request = shadowOf(dm.getRequest(0))
        assertEquals("http://127.0.0.1:$port/music/1002/download", request.uri.toString())
        // The only header is Basic auth, Base64 of u:p.
        assertEquals(listOf(android.util.Pair("Authorization", "Basic " + Base64.getEncoder().encodeToString("u:p".toByteArray()))), request.requestHeaders)

        // A second download shares the one completion receiver, released with the screen.
        pick(R.string.download)
        // Once granted, the second download is enqueued at once, without another permission round.
        assertEquals(2, dm.requestCount)
        val completionReceivers = { shadowOf(app).getReceiversForIntent(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size }
        assertEquals(1, completionReceivers())
        controller!!.pause().stop().destroy()
        controller = null
        // Destroying the activity unregisters the receiver, so none is left.
        assertEquals(0, completionReceivers())
    }
}
