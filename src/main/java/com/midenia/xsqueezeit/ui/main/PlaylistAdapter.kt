/*
 * Displays playlist tracks in a RecyclerView, with PlaylistDiffCallback deciding which rows change
 * when a new list is submitted. Each row forwards taps and long presses to one listener as a
 * ListenerType value carrying the data it needs. Binding reads the current playlist and server
 * LiveData values at that moment. It highlights the playing track, fills in the text, loads
 * artwork through Glide with an optional Authorization header, and calls updateItem for tracks
 * flagged toUpdate. LiveData changes therefore appear only when rows are bound again.
 */
package com.midenia.xsqueezeit.ui.main

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.Resource
import com.midenia.xsqueezeit.databinding.PlaylistItemBinding
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.models.TrackInfo

class PlaylistAdapter(
    private val listeners: OnPlaylistItemClickListeners,
    private val glide: RequestManager,
    private val currentPlaylist: LiveData<Resource<PlaylistInfo>>,
    private val currentServer: LiveData<Resource<ServerResult?>>,
    private val updateItem: (Int) -> Unit)
    : ListAdapter<TrackInfo, PlaylistAdapter.TrackViewHolder>(PlaylistDiffCallback()) {

    /**
     * Short clicks carry only the playlist index, thumbnail clicks add an artwork URL that may be
     * null, and long presses carry the pressed view together with the track.
     */
    sealed class ListenerType {
        class ShortClickListener(val playlistIndex: Int) : ListenerType()
        class ThumbnailClickListener(val artUrl: String?, val playlistIndex: Int) : ListenerType()
        class LongClickListener(val itemView: View, val trackInfo: TrackInfo?) : ListenerType()
    }

    interface OnPlaylistItemClickListeners {
        fun onPlaylistItemClicked(clicked: ListenerType)
    }

    inner class TrackViewHolder(val binding: PlaylistItemBinding)
        : RecyclerView.ViewHolder(binding.root) {
        /**
         * Listeners are set once per holder and look up the item at click time through
         * adapterPosition, so they stay correct after the holder is recycled. NO_POSITION is
         * reported while the row is being removed or is not yet laid out, and in that case a click
         * does nothing.
         */
        init {
            binding.itemInfoSection.setOnClickListener{
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = getItem(adapterPosition)
                    listeners.onPlaylistItemClicked(ListenerType.ShortClickListener(
                        item.playlistIndex))
                }
            }

            binding.itemInfoSection.setOnLongClickListener{ view ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = getItem(adapterPosition)
                    listeners.onPlaylistItemClicked(
                        ListenerType.LongClickListener(view, item))
                }
                // Returning true marks the long press as handled, so no short click follows it.
                true
            }

            binding.thumbnail.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = getItem(adapterPosition)
                    // Prefers artUrl; otherwise appends "/cover.jpg" to art, so art "a1" gives
                    // "a1/cover.jpg". With neither value, the URL is null.
                    listeners.onPlaylistItemClicked(ListenerType.ThumbnailClickListener(
                        item.artUrl ?: item.art?.let {"$it/cover.jpg"}, item.playlistIndex))
                }
            }

            binding.thumbnail.setOnLongClickListener { view ->
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val item = getItem(adapterPosition)
                    listeners.onPlaylistItemClicked(
                        ListenerType.LongClickListener(view, item))
                }
                true
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ) =
        TrackViewHolder(
            PlaylistItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val playlistItem = getItem(position)

        holder.binding.apply {
            val primaryDark = ContextCompat.getColor(
                itemWindow.context,
                R.color.colorPrimaryDark)
                // Without playlist data the comparison is against null and no row is highlighted.
                // Both branches set all five properties because recycled holders keep earlier
                // values.
                if (playlistItem.playlistIndex == currentPlaylist.value?.data?.playlistCurrentIndex) {
                    this.playlistItem.setBackgroundColor(primaryDark)
                    itemWindow.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    playingBar.setBackgroundColor(primaryDark)
                    iconDuration.visibility = View.VISIBLE
                    itemDuration.visibility = View.GONE
                } else {
                    this.playlistItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    itemWindow.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    playingBar.setBackgroundColor(Color.parseColor("#FFFFFF"))
                    iconDuration.visibility = View.GONE
                    itemDuration.visibility = View.VISIBLE
                }

            // track data
            itemArtist.text = playlistItem.artist ?: itemWindow.context.getString(R.string.artist)
            itemTitle.text = playlistItem.title ?: itemWindow.context.getString(R.string.title)
            // Shown 1-based: index 0 displays "1".
            itemId.text = (playlistItem.playlistIndex+1).toString()
            // A duration of zero or less leaves the field blank instead of being formatted.
            itemDuration.text =
                if (playlistItem.duration > 0.0) TrackInfo.formatDuration(playlistItem.duration)
                else ""

            // artwork
            val serverUrl = "http://${currentServer.value?.data?.ip}:${currentServer.value?.data?.httpPort}"
            // Uses artUrl, or else art with "/cover_100x100_o" appended, and lets
            // TrackInfo.getArtUrl combine it with the server address built above.
            val artUrl = TrackInfo.getArtUrl(serverUrl, playlistItem?.artUrl ?: playlistItem?.art?.let {"$it/cover_100x100_o"})

            // loads artwork with authorization header
            var artRequest: Any? =
                if (artUrl != null) {
                    val authHeader = currentServer.value?.data?.authorization?.let {
                        LazyHeaders.Builder()
                            .addHeader(
                                "Authorization", it)
                            .build()
                    }

                    GlideUrl(artUrl, authHeader ?: LazyHeaders.Builder().build())
                } else null
            // With no URL, a loading image stands in while the track awaits an update; otherwise a
            // missing-cover image is shown.
            artRequest = artRequest ?:
                        if (playlistItem.toUpdate) R.drawable.loading
                        else R.drawable.cover_missing_grey
            glide.load(artRequest)
                .timeout(2500) // load from server can be broken if more than 2.5 sec
                .transform(CenterCrop(), RoundedCorners(16))
                .into(holder.binding.thumbnail)

            // only items with a valid playlist index are requested for update
            if (playlistItem.toUpdate && playlistItem.playlistIndex >= 0)  {
                // Runs on every bind while toUpdate stays set, so a row bound again before its
                // data arrives requests the same index again.
                updateItem(playlistItem.playlistIndex)
            }

            itemInfoSection.isFocusable = false
            thumbnail.isFocusable = false
        }
    }
}
