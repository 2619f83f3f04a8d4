/*
 * Builds PlayerInfo by hand from one player JSON object. It turns flag strings into booleans,
 * leaves missing optional fields null, and defaults the name.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class PlayerInfoDeserializer: JsonDeserializer<PlayerInfo> {
    /**
     * Needs an object holding playerid and playerindex. If either is absent, the member call on
     * the null element throws NullPointerException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): PlayerInfo {
        val playerInfoObject = json.asJsonObject

        // Flags arrive as "1"/"0" strings; an absent flag stays null
        val playerId = playerInfoObject["playerid"].asString
        // The comparison is against the string form, so "1" or a numeric 1 gives true, "0" gives
        // false, and an absent key gives null.
        val connected = playerInfoObject["connected"]?.let { it.asString == "1" }
        val isPlaying = playerInfoObject["isplaying"]?.let { it.asString == "1" }
        val isPlayer = playerInfoObject["isplayer"]?.let { it.asString == "1" }
        val canPoweroff = playerInfoObject["canpoweroff"]?.let { it.asString == "1" }
        // Read from the "model" key, not the displaytype name on the PlayerInfo field.
        val model = playerInfoObject["model"]?.asString
        val ip = playerInfoObject["ip"]?.asString
        // Only name gets a fallback: a missing key yields "Player".
        val name = playerInfoObject["name"]?.asString ?: "Player"
        val modelName = playerInfoObject["modelname"]?.asString
        // asInt also parses a numeric string, so "3" gives 3.
        val playerIndex = playerInfoObject["playerindex"].asInt
        val power = playerInfoObject["power"]?.let { it.asString == "1" }

        return PlayerInfo(
            playerId = playerId,
            connected = connected,
            isPlaying = isPlaying,
            isPlayer = isPlayer,
            canPoweroff = canPoweroff,
            model = model,
            ip = ip,
            name = name,
            modelName = modelName,
            playerIndex = playerIndex,
            power = power,
        )
    }
}
