/*
 * Describes one server by address, name, player counts, players list, login-error flag and
 * authorization, and Gson reads it through ServerResultDeserializer because of @JsonAdapter.
 * Equality and hashing look only at ip and httpPort. Sets and map keys therefore treat two results
 * for the same address as one, even when their names or counts differ.
 */
package com.midenia.xsqueezeit.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(ServerResultDeserializer::class)
data class ServerResult(
    var ip: String,
    @SerializedName("httpport")
    val httpPort: String,
    var serverUrl: String,
    val protocol: String,
    var name: String?,
    @SerializedName("player count")
    var playerCount: Int?,
    @SerializedName("other player count")
    val otherPlayerCount: Int?,
    @SerializedName("players_loop")
    var playersInfo: List<PlayerInfo>?,
    val loginError: Boolean?,
    var authorization: String?
) {
    // Two servers are considered equal when ip and HTTP port match
    override fun equals(other: Any?): Boolean {
        return if (other is ServerResult) {
            ip == other.ip && httpPort == other.httpPort
        } else {
            super.equals(other)
        }
    }

    // Consistent with equals(): based on ip and HTTP port only
    override fun hashCode(): Int {
        var result = ip.hashCode()
        result = 31 * result + httpPort.hashCode()
        return result
    }

    constructor(ip: String, httpPort: String, name: String? = null, playersInfo: List<PlayerInfo>? = null) : this(
        ip, httpPort, "$ip:$httpPort", "http://", name = name, playersInfo = playersInfo, loginError = null, playerCount = null, otherPlayerCount = null, authorization = null
    )
    /**
     * Same serverUrl and protocol derivation as above, for results that carry a login-error flag
     * and no players or counts.
     */
    constructor(ip: String, httpPort: String, name: String?, loginError: Boolean) : this(
        ip, httpPort, "$ip:$httpPort", "http://", name = name, loginError = loginError, playerCount = null, otherPlayerCount = null, playersInfo = null, authorization = null
    )
}
