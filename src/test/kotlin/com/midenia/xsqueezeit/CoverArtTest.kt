/*
 * Opens the art screen from a playlist thumbnail and, in landscape, from the details panel,
 * against a server that requires a login. artLoaded() reads the Glide request stored on the art
 * view's tag and requires it to be complete with the expected cover URL.
 */
package com.midenia.xsqueezeit

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.Request
import com.midenia.xsqueezeit.ui.main.ArtyFragment
import com.midenia.xsqueezeit.ui.main.PlaylistFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoverArtTest : AppTest() {
    @Test
    fun thumbnailAndDetailsArtOpenArtScreenWithLogin() {
        val port = saveServerWithLogin()
        launch()
        fun row(i: Int) = activity.findViewById<RecyclerView>(R.id.playlist).findViewHolderForAdapterPosition(i)?.itemView
        fun showsPlaylist() = activity.supportFragmentManager.findFragmentById(R.id.container) is PlaylistFragment &&
            row(3)?.findViewById<TextView>(R.id.itemTitle)?.text == "Paper Planes"
        // Matches on the request's string form, so both the port and the cover id in the model URL
        // must agree.
        fun artLoaded(cover: String) = activity.supportFragmentManager.findFragmentById(R.id.container) is ArtyFragment &&
            (activity.findViewById<ImageView>(R.id.art)?.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as? Request)
                ?.let { it.isComplete && "model=http://127.0.0.1:$port/music/$cover/cover.jpg," in it.toString() } == true
        // A track of another album than the one playing: its large cover is loaded nowhere else.
        waitFor("playlist") { showsPlaylist() }
        row(3)!!.findViewById<ImageView>(R.id.thumbnail).performClick()
        // The stand-in answers only with the login, so a complete load means it was sent.
        waitFor("thumbnail art") { artLoaded("d4e5f602") }
        activity.onBackPressed()
        waitFor("playlist") { showsPlaylist() }
        // The details art is in the landscape layout only.
        RuntimeEnvironment.setQualifiers("+land")
        controller!!.recreate()
        waitFor("details") { activity.findViewById<TextView>(R.id.songTitle)?.text == "Morning Tide" }
        activity.findViewById<ImageView>(R.id.songArt).performClick()
        waitFor("details art") { artLoaded("a1b2c301") }
        activity.onBackPressed()
        // Row 0 being bound shows that the list is laid out again, not merely that the fragment is
        // attached.
        waitFor("playlist again") { activity.supportFragmentManager.findFragmentById(R.id.container) is PlaylistFragment && row(0) != null }
    }
}
