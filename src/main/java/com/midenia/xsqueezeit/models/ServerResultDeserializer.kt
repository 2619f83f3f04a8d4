/*
 * Turns one server JSON object into a ServerResult by reading its members by hand rather than by
 * field names. The required ip and httpport members feed both the address fields and serverUrl.
 * Optional members become null when absent. The players array goes to a separate Gson instance
 * that registers PlayerInfoDeserializer.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class ServerResultDeserializer : JsonDeserializer<ServerResult> {

    companion object {
        /**
         * Type token for a String-keyed mutable map of ServerResult, for use with Gson.fromJson.
         */
        val mutableMapServerResultType: Type = object : TypeToken<MutableMap<String, ServerResult>>() {}.type
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(PlayerInfo::class.java, PlayerInfoDeserializer())
            .create()
    }

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): ServerResult {
        val jsonObject = json.asJsonObject
        val ip = jsonObject["ip"].asString
        val httpPort = jsonObject["httpport"].asString
        val serverUrl = "${jsonObject["ip"].asString}:${jsonObject["httpport"].asString}"
        // Fallback order is name, then libraryname unless it is empty, then ip; e.g. with no name
        // and libraryname "", the result is named by its ip.
        val name = jsonObject["name"]?.asString ?: jsonObject["libraryname"]?.let {
            if (it.asString != "") it.asString else null
        } ?: jsonObject["ip"].asString
        val playerCount = jsonObject["player count"]?.asInt
        val otherPlayerCount = jsonObject["other player count"]?.asInt
        val playersArrayJson = jsonObject.getAsJsonArray("players_loop")
        // An absent players_loop leaves playersInfo null rather than an empty list.
        val playerInfoList = playersArrayJson?.let {
            gson.fromJson(it, Array<PlayerInfo>::class.java).toList()
        }
        // True only for errorCode 401; a missing or different code gives false, never null.
        val loginError = jsonObject["errorCode"]?.asInt == 401
        val authorization = jsonObject["authorization"]?.asString

        return ServerResult(
            ip = ip,
            httpPort = httpPort,
            serverUrl = serverUrl,
            protocol = "http://",
            name = name,
            playerCount = playerCount,
            otherPlayerCount = otherPlayerCount,
            playersInfo = playerInfoList,
            loginError = loginError,
            authorization = authorization
        )
    }
}
