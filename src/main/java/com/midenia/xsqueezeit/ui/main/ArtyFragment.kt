/*
 * Shows one track's cover art in full. newInstance stores the art path in the arguments.
 * onViewCreated resolves that path against the current server, taken from the activity's
 * PlaylistViewModel, and loads it with Glide, falling back to a grey placeholder.
 */
package com.midenia.xsqueezeit.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.databinding.ArtyFragmentBinding
import com.midenia.xsqueezeit.models.TrackInfo
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Shows a track's art full size.
 */
@AndroidEntryPoint(Fragment::class)
class ArtyFragment @Inject constructor(private val glide: RequestManager) : Hilt_ArtyFragment() {

    /**
     * Sets arguments on this same instance and returns it, because the fragment itself comes from
     * the injected constructor.
     */
    fun newInstance(isCurrentTrack: Boolean, artUrl: String?) = apply {
        arguments = bundleOf("isCurrentTrack" to isCurrentTrack, "artUrl" to artUrl)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ArtyFragmentBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Relative art paths are resolved against the current server, with its Authorization header.
        val server = ViewModelProvider(requireActivity())[PlaylistViewModel::class.java].currentServer.value?.data
        val artUrl = TrackInfo.getArtUrl("http://${server?.ip}:${server?.httpPort}", arguments?.getString("artUrl"))
        val headers = LazyHeaders.Builder().apply {
            // The header is added only when the server has stored credentials; a server that asks
            // for a login serves the image only with it, as CoverArtTest checks.
            server?.authorization?.let { addHeader("Authorization", it) }
        }.build()
        // A null art URL loads the placeholder drawable; otherwise the URL is wrapped together
        // with the headers.
        glide
            .load(artUrl?.let { GlideUrl(it, headers) } ?: R.drawable.cover_missing_grey)
            .into(ArtyFragmentBinding.bind(view).art)
    }
}
