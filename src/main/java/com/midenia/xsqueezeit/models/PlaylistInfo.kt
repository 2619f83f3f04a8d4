/*
 * Holds one player's playlist and playback state as read from server JSON, with the track list in
 * tracksInfo. Gson builds it through PlaylistInfoDeserializer because of the JsonAdapter
 * annotation, so the key names that matter when reading are the ones in the deserializer. Several
 * fields are var so callers can update the state in place.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(PlaylistInfoDeserializer::class)
data class PlaylistInfo(
    @SerializedName("player_ip") val playerIp: String?,
    @SerializedName("player_name") val playerName: String?,
    @SerializedName("playlist_cur_index") var playlistCurrentIndex: Int,
    var time: Double,
    @SerializedName("mixer_volume") var mixerVolume: Int,
    @SerializedName("playlist_mode") val playlistMode: String,
    @SerializedName("player_connected") val playerConnected: Boolean,
    @SerializedName("canpoweroff") var canPowerOff: Boolean?,
    var mode: String,
    var power: Boolean?,
    @SerializedName("can_seek") val canSeek: Boolean,
    @SerializedName("playlist_tracks") val playlistTracks: Int,
    @SerializedName("playlist_shuffle") var playlistShuffle: Int?,
    @SerializedName("playlist_repeat") var playlistRepeat: Int?,
    @SerializedName("tracknum") val trackNum: Int?,
    val rate: String?,
    @SerializedName("playlist_timestamp") val lastChange: Long?,
    @SerializedName("playlist_loop") var tracksInfo: List<TrackInfo>?
) {
    /**
     * Blank state for use before any server data arrives: numeric markers -1, empty strings, false
     * flags and null optionals.
     */
    constructor() : this(
        null,
        null,
        -1,
        0.0,
        -1,
        "",
        false,
        null,
        "",
        false,
        false,
        0,
        null,
        null,
        null,
        null,
        null,
        null
    )
    /**
     * Prints a copy without tracksInfo, so the track list is hidden from the string only.
     */
    fun debug(): String {
        return this.copy(tracksInfo = null).toString()
    }
}
