/*
 * Checks that the playlist screen initialises ads and shows the banner once the playlist loads,
 * then does both again after the activity is recreated. The activity is built step by step, so the
 * observer on moPubInitialized is attached before any status is emitted.
 */
package com.midenia.xsqueezeit

import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.midenia.xsqueezeit.ui.main.MainActivity
import com.midenia.xsqueezeit.ui.main.PlaylistFragment
import com.midenia.xsqueezeit.ui.main.PlaylistViewModel
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest : AppTest() {
    @Test
    fun bannerEnabledOncePlaylistShowsAndAgainAfterRecreate() {
        saveServer(startServer().httpPort())
        // launch() in steps, watching the ad state from before the fragment's view is made
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val seen = mutableListOf<Pair<Status, Any?>>()
        // Records each status and data pair that the ad initialisation LiveData emits;
        // observeForever needs no lifecycle owner, so it keeps recording across the recreate
        // below.
        ViewModelProvider(activity)[PlaylistViewModel::class.java].moPubInitialized.observeForever { r -> r?.let { seen += it.status to it.data } }
        controller!!.start().postCreate(null).resume().visible()
        // The banner counts as shown only when the list holds six items and both the ad view and
        // its divider are visible.
        fun bannerShown() = activity.findViewById<RecyclerView>(R.id.playlist).adapter?.itemCount == 6 &&
            activity.findViewById<View>(R.id.moAdView).visibility == View.VISIBLE &&
            activity.findViewById<View>(R.id.adDivider).visibility == View.VISIBLE
        waitFor("banner") { bannerShown() }
        assertEquals(listOf(Status.LOADING to "initialize: true", Status.SUCCESS to "enableMoPub: true"), seen)
        // The playlist fragment itself must be registered as the banner's listener.
        assertSame(activity.supportFragmentManager.findFragmentById(R.id.container) as PlaylistFragment,
            activity.findViewById<MoPubView>(R.id.moAdView).bannerAdListener)

        // A new view (rotation) initialises again and shows the banner again.
        seen.clear()
        controller!!.recreate()
        waitFor("banner again") { bannerShown() }
        assertEquals(listOf(Status.LOADING to "initialize again", Status.SUCCESS to "enableMoPub: true"), seen)
    }
}
