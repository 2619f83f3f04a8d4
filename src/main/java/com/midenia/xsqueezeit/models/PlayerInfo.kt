/*
 * Player record from the server's JSON. Reading goes through PlayerInfoDeserializer, whose key
 * names govern parsing. The SerializedName names apply when Gson writes the object. Only playerId
 * and playerIndex are non-null.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(value = PlayerInfoDeserializer::class)
data class PlayerInfo(
   @SerializedName("playerid") val playerId: String,
   val connected: Boolean?,
   @SerializedName("isplaying") val isPlaying: Boolean?,
   @SerializedName("isplayer") val isPlayer: Boolean?,
   @SerializedName("canpoweroff") val canPoweroff: Boolean?,
   @SerializedName("displaytype") val model: String?,
   val ip: String?,
   val name: String?,
   @SerializedName("modelname") val modelName: String?,
   @SerializedName("playerindex") val playerIndex: Int,
   val power: Boolean?,
)
