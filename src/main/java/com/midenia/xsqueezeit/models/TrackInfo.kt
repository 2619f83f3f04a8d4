/*
 * Holds one playlist track's metadata and renders it as a multi-line, localized text block. Gson
 * builds instances through TrackInfoDeserializer, which fills every field and sets toUpdate to
 * false. The one-argument constructor instead makes a placeholder with toUpdate true, which
 * toDisplay shows as the unknown text. toDisplay uses the companion helpers to format the duration
 * and resolve the artwork path.
 */
package com.midenia.xsqueezeit.models

import android.content.Context
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.midenia.xsqueezeit.R
import kotlin.math.floor

/**
 * Gson hands deserialization of this type to TrackInfoDeserializer, which reads the JSON keys
 * itself.
 */
@JsonAdapter(TrackInfoDeserializer::class)
data class TrackInfo(
        var id: String?,
        var artist: String?,
        var title: String?,
        var album: String?,
        @SerializedName("playlist_index")
        var playlistIndex: Int,
        var duration: Double,
        var url: String?,
        @SerializedName("coverart")
        var coverArt: Boolean,
        @SerializedName("coverid")
        var coverId: String?,
        var artUrl: String?,
        var art: String?,
        var compilation: Boolean?,
        var toUpdate: Boolean
                 ) {
    constructor() : this (null,null,null,null,-1,0.0,null,false,null,null,null,null, false)
    /**
     * Placeholder for a slot whose details are not loaded yet: toUpdate is true, so toDisplay
     * returns only the unknown string.
     */
    constructor(playlistIndex: Int) : this (null,null,null,null,playlistIndex,0.0,null,false,null,null,null,null, true)

    companion object {
        // Drops fractional seconds, then splits off hours and minutes; hours are printed only when
        // nonzero. Example: 3725.7 gives 1 hour with 125 s left, then 2 min 5 s, so "1:02:05";
        // 59.9 gives "0:59".
        fun formatDuration(time: Double): String? {

            var sec = floor(time).toInt()
            var hours = 0
            if (sec >= 3600) {
                hours = sec / 3600
                sec -= hours * 3600
            }
            var mins = 0
            if (sec >= 60) {
                mins = sec / 60
                sec -= mins * 60
            }
            return if (hours > 0) String.format("%d:%02d:%02d", hours, mins, sec) else String.format("%d:%02d", mins, sec)
        }

        // Values starting with "http" are returned unchanged; anything else is prefixed with
        // localServer, adding a slash only when missing, so "S" and "music/1/cover" give
        // "S/music/1/cover".
        fun getArtUrl(localServer: String, trackInfoArtUrl: String?): String? {
            if (trackInfoArtUrl == null) return null
            return if (trackInfoArtUrl.startsWith("http")) trackInfoArtUrl else "$localServer${if(trackInfoArtUrl.startsWith("/")) "" else "/"}$trackInfoArtUrl"
        }
    }

    fun toDisplay(context: Context, baseUrl: String): String{
        return if (toUpdate) context.getString(R.string.unknown) else
            "${if(artist != null && artist != "") "${context.getString(R.string.artist)}: ${this.artist}\n" else ""}" +
            "${context.getString(R.string.title)}: ${this.title}\n" +
            "${if(artist != null && artist != "") "${context.getString(R.string.album)}: ${this.album}\n" else ""}" +
            "${if(duration > 0) "${context.getString(R.string.duration)}: ${formatDuration(duration)}\n" else ""}" +
            "${if(url != null) "${context.getString(R.string.file)}: ${url}\n" else ""}" +
            "${if (artUrl != null) "${context.getString(R.string.art_url)}: ${getArtUrl(baseUrl, artUrl)}\n" else if (art != null) "${context.getString(R.string.art_url)}: ${baseUrl}${art}/cover\n" else ""}" +
            "${if (compilation != null) "${context.getString(R.string.part_compil)}: ${if (compilation!!) "${context.getString(R.string.yes)}\n" else "${context.getString(R.string.no)}\n"}" else ""}" +
            "${context.getString(R.string.playlist_index)}: ${this.playlistIndex}\n" +
            "${context.getString(R.string.id)}: ${this.id}\n"
    }
}
