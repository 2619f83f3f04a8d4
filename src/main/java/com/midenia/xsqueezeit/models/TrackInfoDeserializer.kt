/*
 * Converts one JSON track object from the server into a TrackInfo. Each key is read only when it
 * is present and not JSON null; otherwise a default is used. Remote streams that carry
 * remote_title or url instead of tag fields are mapped so that title, artist and album still hold
 * something to show. The result always has toUpdate false, and album and compilation are never
 * null.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class TrackInfoDeserializer : JsonDeserializer<TrackInfo> {

    override fun deserialize(
            json: JsonElement,
            typeOfT: Type?,
            context: JsonDeserializationContext?
                            ) =
            json.asJsonObject.let {

                // Uses title first, then remote_title; the title stays null when neither key has a
                // value.
                val regTitle = if (it != null && it["title"] != null && !it["title"].isJsonNull) it["title"]?.asString
                else if (it != null && it["remote_title"] != null && !it["remote_title"].isJsonNull) it["remote_title"]?.asString
                else if (it["remote_title"] != null && !it["remote_title"].isJsonNull) (if (it["url"] != null && !it["url"].isJsonNull) it["url"].asString else null)
                else null
                val regId = if (it["id"] != null && !it["id"].isJsonNull) it["id"]?.asString else null
                // Remote streams get an empty artist instead of none
                val regArtist = if (it["artist"] != null && !it["artist"].isJsonNull) it["artist"]?.asString
                else if (it["remote_title"] != null && !it["remote_title"].isJsonNull) ""
                else if (it["url"] != null && !it["url"].isJsonNull) ""
                else
                    null
                // Album falls back to remote_title when it differs from the title and is not a
                // single space, then to url when it differs from the title, and otherwise to an
                // empty string. Example: title "Song" with remote_title "Radio X" gives album
                // "Radio X". Without a title key, the title equals remote_title, so url is used
                // instead.
                val regAlbum = if (it["album"] != null && !it["album"].isJsonNull) it["album"].asString
                    else if (regTitle != null && it["remote_title"]  != null && !it["remote_title"].isJsonNull && ((it["remote_title"].asString != regTitle) && (it["remote_title"].asString != " ")))  it["remote_title"].asString
                    else if (regTitle != null && it["remote_title"] != null && !it["remote_title"].isJsonNull && it["url"] != null && !it["url"].isJsonNull) (if (it["url"].asString != regTitle) it["url"].asString else "")
                    else if (regTitle != null && it["remote_title"] != null && !it["remote_title"].isJsonNull) ""
                    else ""
                // Reads the key "playlist index" and defaults to -1, the same value the
                // no-argument TrackInfo constructor uses.
                val regIndex = if (it["playlist index"] != null && !it["playlist index"].isJsonNull) it["playlist index"].asInt else -1
                val regDuration = if (it["duration"] != null && !it["duration"].isJsonNull) it["duration"].asDouble else 0.0
                val regUrl = if (it["url"] != null && !it["url"].isJsonNull) it["url"].asString else null
                // Counts as true only when the value's string form is "1", so both the number 1
                // and the string "1" qualify; a missing key gives false.
                val regCoverArt = if (it["coverart"] != null && !it["coverart"].isJsonNull) it["coverart"].asString == "1" else false
                val regCoverId = if (it["coverid"] != null && !it["coverid"].isJsonNull) it["coverid"].asString else null
                // A value of "0" or an empty string is treated as having no artwork URL.
                val regArtUrl = if(it["artwork_url"] != null && !it["artwork_url"].isJsonNull && it["artwork_url"].asString != "0" && it["artwork_url"].asString != "") it["artwork_url"].asString else null
                // toDisplay appends "/cover" to baseUrl plus this path when no artUrl is set.
                val regArt: String? = if (it["coverid"] != null && !it["coverid"].isJsonNull) "/music/" + it["coverid"].asString else null

                // A missing key gives false rather than null, so toDisplay always prints the
                // compilation line for deserialized tracks.
                val regCompilation = if (it["compilation"] != null && !it["compilation"].isJsonNull) it["compilation"].asString == "1" else false
                // toUpdate is false, marking the entry as loaded.
                TrackInfo (regId, regArtist, regTitle, regAlbum, regIndex, regDuration, regUrl, regCoverArt, regCoverId, regArtUrl , regArt, regCompilation, false)
            }
}
