package com.midenia.xsqueezeit.ui.main

import androidx.recyclerview.widget.DiffUtil
import com.midenia.xsqueezeit.models.TrackInfo

/**
 * Rows are matched by playlist position; TrackInfo is a data class, so contents compare all fields.
 */
class PlaylistDiffCallback : DiffUtil.ItemCallback<TrackInfo>() {
    override fun areItemsTheSame(oldItem: TrackInfo, newItem: TrackInfo): Boolean {
        // Same position means same row even if another track moved there; contents then differ and
        // it rebinds.
        return oldItem.playlistIndex == newItem.playlistIndex
    }

    override fun areContentsTheSame(oldItem: TrackInfo, newItem: TrackInfo): Boolean {
        return oldItem == newItem
    }
}
