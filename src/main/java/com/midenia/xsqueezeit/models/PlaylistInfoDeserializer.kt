/*
 * Turns one JSON object of player status into a PlaylistInfo by reading each key by hand. Flags
 * sent as "1" become true, missing scalars get defaults or stay null, and the nested track array
 * is passed to a shared Gson instance.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class PlaylistInfoDeserializer : JsonDeserializer<PlaylistInfo> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): PlaylistInfo {
        // asJsonObject throws if the element is not a JSON object, so a JSON null or array reply
        // fails here and does not yield a blank result.
        val jsonObject = json.asJsonObject
        val playerIp = jsonObject?.get("player_ip")?.asString
        val playerName = jsonObject?.get("player_name")?.asString
        val playlistCurIndex = jsonObject?.get("playlist_cur_index")?.asInt ?: -1
        val time = jsonObject?.get("time")?.asDouble ?: 0.0
        val mixerVolume = jsonObject?.get("mixer volume")?.asInt ?: 0
        val playlistMode = jsonObject?.get("playlist mode")?.asString ?: ""
        // Only the string "1" gives true, and a numeric 1 also reads as "1". A missing key
        // compares null to "1" and so gives false.
        val playerConnected = jsonObject?.get("player_connected")?.asString == "1"
        // Absent flags stay null rather than false
        val canPowerOff = if (jsonObject.get("canpoweroff") != null) jsonObject.get("canpoweroff").asString == "1" else null
        val mode = jsonObject?.get("mode")?.asString ?: ""
        val power = if (jsonObject.get("power") != null) jsonObject.get("power").asString == "1" else null
        val canSeek = jsonObject?.get("can_seek")?.asString == "1"
        val playlistTracks = jsonObject?.get("playlist_tracks")?.asInt ?: 0
        // These three stay null when absent and get no default.
        val playlistShuffle = jsonObject?.get("playlist shuffle")?.asInt
        val playlistRepeat = jsonObject?.get("playlist repeat")?.asInt
        val tracknum = jsonObject?.get("tracknum")?.asInt
        val rate = jsonObject?.get("rate")?.asString
        val playlistTimestamp = jsonObject?.get("playlist_timestamp")?.asLong
        val tracksJsonArray = jsonObject?.getAsJsonArray("playlist_loop")
        val tracksInfo = tracksJsonArray?.let {
            // Each array element is decoded as a TrackInfo. An absent array leaves tracksInfo
            // null, and an empty one gives an empty list.
            ServerResultDeserializer.gson.fromJson(it, Array<TrackInfo>::class.java).toList()
        }

        // Arguments are positional and must follow the constructor order. Same-typed neighbours,
        // such as canPowerOff and power, would swap without a compile error.
        return PlaylistInfo(
            playerIp,
            playerName,
            playlistCurIndex,
            time,
            mixerVolume,
            playlistMode,
            playerConnected,
            canPowerOff,
            mode,
            power,
            canSeek,
            playlistTracks,
            playlistShuffle,
            playlistRepeat,
            tracknum,
            rate,
            playlistTimestamp,
            tracksInfo
        )
    }
}
