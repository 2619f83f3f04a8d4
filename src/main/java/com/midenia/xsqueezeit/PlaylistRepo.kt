/*
 * Keeps the state of one selected player on one music server and exchanges JSON commands with that
 * server through a Retrofit ServerApi, publishing results through LiveData. getServerDetails
 * checks a candidate server and its stored credentials. Once currentServer.data and playerId are
 * set, getPlaylistStatus polls the server and fans the result out to currentPlaylistInfo,
 * currentTrackInfo, startingPlaying and reloadPlaylist, and sends failures to networkEvent.
 * sendPlaylistAction turns UI actions into player commands and then calls getPlaylistStatus to
 * refresh. Basic credentials are read from SharedPreferences under keys built from "ip:port", so
 * each server address has its own login.
 */
package com.midenia.xsqueezeit

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.midenia.xsqueezeit.api.ServerApi
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.PlaylistInfoResponse
import com.midenia.xsqueezeit.models.ServerResponse
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.models.ServersDetailsResponse
import com.midenia.xsqueezeit.models.TrackInfo
import com.midenia.xsqueezeit.ui.settings.SettingsFragment
import java.io.IOException
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Singleton
class PlaylistRepo @Inject constructor(retrofit: Retrofit.Builder, okHttpClientBuilder: OkHttpClient.Builder, private val preferences: SharedPreferences) : PlaylistRepository {
    /**
     * Built once from the injected builders; every request method below passes the target ip, port
     * and authorization header as arguments.
     */
    private var serverApi: ServerApi = retrofit
        .baseUrl("http://127.0.0.0:9000")
        .client(okHttpClientBuilder.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(ServerApi::class.java)

    /**
     * Copied before each status request and compared again afterwards, so a reply for a player
     * that was switched mid-request is dropped.
     */
    override var playerId: String? = null
    /**
     * Starts as LOADING with null data; the status and action requests dereference data with !!,
     * so a null data throws and ends in their generic catch.
     */
    override var currentServer = Resource<ServerResult>(Status.LOADING, null, "Needs to be assigned")
    /**
     * Maps each action name to the millisecond time it was last sent; sendPlaylistAction uses it
     * to detect double taps.
     */
    private val lastActions = HashMap<String, Long>()
    override var currentPlaylistInfo = MutableLiveData<Resource<PlaylistInfo>>(Resource(Status.LOADING, null, "Needs to be assigned"))
    override var currentTrackInfo = MutableLiveData<TrackInfo>()
    /**
     * Posted only when the playing state computed from a new status differs from the one already
     * stored.
     */
    override var startingPlaying = MutableLiveData<Event<Boolean>>()
    /**
     * Carries either a whole PlaylistInfo when the list itself changed, or a single TrackInfo when
     * only the current track changed.
     */
    override var reloadPlaylist = MutableLiveData<Event<Any?>>()
    override var networkEvent = MutableLiveData<Event<Resource<Any>>>()

    /**
     * Playing needs all three: powered by isPowered's rule, mode "play" and a connected player; a
     * null argument falls back to the stored status.
     */
    override fun isPlaying(plInfo: PlaylistInfo?): Boolean {
        val info = plInfo ?: currentPlaylistInfo.value?.data
        return isPowered(info) && info?.mode == "play" && info.playerConnected
    }

    override fun isPowered(plInfo: PlaylistInfo?): Boolean {
        val info = plInfo ?: currentPlaylistInfo.value?.data
        // A connected player without power info counts as powered.
        return info?.power == true || (info?.playerConnected == true && info.power == null)
    }

    /**
     * A missing track or duration counts as seekable here, because null != 0.0 is true; only a
     * duration of exactly 0.0 blocks seeking.
     */
    override fun canSeek(): Boolean {
        return (currentPlaylistInfo.value?.data?.canSeek == true && currentTrackInfo.value?.duration != 0.0)
    }

    override fun startSqueezeScan(applicationContext: Context?, callback: ScanNetworkTask.ScanNetworkCallback) {
        val request = ScanNetworkTask(applicationContext, callback)
        request.run()
    }

    /**
     * Uses checkServer when given, so a server can be tested before it becomes currentServer. On
     * success the returned result carries the authorization, name and address that worked.
     */
    override suspend fun getServerDetails(checkServer: ServerResult?) : Resource<ServersDetailsResponse> {
        var server: ServerResult? = null
        if(checkServer != null) {
            server = checkServer
        } else {
            server = currentServer.data
        }

        // Asks for serverstatus entries 0 to 999, plus a list of preference names that may hold
        // the server's name.
        val requestData : Any = listOf("serverstatus", 0, 999, "prefs:server,servername,server_name,server name,host,hostname,host_name,host name,libraryname")
        val playerRequest = ServersDetailsResponse(listOf("", requestData))
        if (server == null) {
            // The appended timestamp makes each such error text differ from the one before it.
            return Resource.error("${PlaylistRepository.NETWORK_MALFORMED_URL} (${System.currentTimeMillis()})", null)
        }

        try {
            // Does the current server have an authorization header saved?
            if(server.authorization == null) {
                // Do we (now) have a saved authorization for this address?
                server.authorization = getAuthorizationHeader("${server.ip}:${server.httpPort}")
            }

            var response = serverApi.sendServerDetailsCommand(playerRequest, server.ip, server.httpPort, server.authorization)
            if (response.isSuccessful) {
                val body = response.body() ?: return Resource.error(PlaylistRepository.INVALID_RESPONSE, null)

                // Save the authorization header used if login was successful.
                body.result?.authorization = server.authorization

                // Example: a server stored as "Kitchen" that reports its name as its own ip keeps
                // "Kitchen"; a server that reports no name gets its reported ip as name; in every
                // other case newServerName is null and the reported name stays.
                val newServerName = if(body.result != null && (body.result!!.name != null) && body.result!!.name == body.result!!.ip && server.name != null) {
                    // The server reports its IP address as name. Keep the name that was used before.
                    server.name
                } else if (body.result != null && body.result!!.name == null) {
                    // If no name is received at all, use IP address
                    body.result!!.ip
                } else null

                if(newServerName != null && body.result != null) {
                    body.result!!.name = newServerName
                }

                // Keep the address that was used for the request.
                if (body.result?.ip != server.ip) {
                    body.result?.ip = server.ip
                    body.result?.serverUrl = "${server.ip}:${server.httpPort}"
                }

                return Resource.success(body)
            } else {
                // The returned data is the request object holding a ServerResult for this address
                // with the login flag true, so the caller can ask for credentials.
                if (response.code() == 401 || response.code() == 403) {
                    // Change server mode to login mode
                    playerRequest.result = ServerResult(server.ip, server.httpPort, server.name, true)
                    return Resource.error(PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS, playerRequest)
                } else {
                    // Every other HTTP failure code is reported as NETWORK_MALFORMED_URL, without
                    // a timestamp.
                    return Resource.error(PlaylistRepository.NETWORK_MALFORMED_URL, null)
                }
            }
        } catch (e: Exception) {
            return Resource.error("${PlaylistRepository.NETWORK_ERROR_SERVER_UNREACHABLE} (${System.currentTimeMillis()})", null)
        }
    }
    /**
     * postValue delivers on the main thread later, so observers may see only the final value if
     * the status arrives before LOADING is dispatched.
     */
    override suspend fun loadCurrentPlaylist(numTracks: Int?) {
        currentPlaylistInfo.postValue(Resource(Status.LOADING, null, "loadCurrentPlaylist"))
        getPlaylistStatus("loadCurrentPlaylist", numTracks)
    }
    override suspend fun getPlaylistStatus(from: String?, numTracks: Int?, delayStatus: Long?) {
        try {
            // A null delay means no wait; a negative delay skips the wait entirely, and the status
            // is still fetched.
            if((delayStatus ?: 0) >= 0) {
                delay(delayStatus ?: 0)
            }

            val requestPlayerId = playerId
            // Asks for status from "-" with a count of 1, with every tag in tagsAll.
            val requestData : Any = listOf("status", "-", 1, "tags:${PlaylistRepository.tagsAll}")
            val playerRequest = PlaylistInfoResponse(listOf(playerId ?: "", requestData))

            var response = serverApi.sendPlaylistStatusCommand(playerRequest, currentServer.data?.ip!!, currentServer.data?.httpPort!!, currentServer.data?.authorization)

            // Ignore the response if the player changed meanwhile
            if(requestPlayerId != playerId) {
                // When the player changed during the request, the method returns without posting
                // to any LiveData.
                Resource.error("Obsolete query", null)
                return
            }

            if (response.isSuccessful) {
                val body = response.body()
                if (body == null) {
                    networkEvent.postValue(Event(Resource.error(PlaylistRepository.UNKNOWN_ERROR, null)))
                } else {
                    // Only a status unequal to the stored one triggers any update or event.
                    if (body.result != currentPlaylistInfo.value?.data) {
                        val isPlaying = isPlaying(body.result)

                        if (isPlaying != isPlaying()) {
                            startingPlaying.postValue(Event(isPlaying))
                        }
                        var reloadPlaylistItems = true

// first check if nothing changed
                        if(currentPlaylistInfo.value?.data?.lastChange == body.result?.lastChange && (body.result?.lastChange ?: 0)
                                <= (currentPlaylistInfo.value?.data?.lastChange ?: 0)) {
                            if(body.result?.playlistTracks == currentPlaylistInfo.value?.data?.playlistTracks) {
                                // Same playlist; only the current track may need a reload
                                reloadPlaylistItems = false
                            }
                        }

                        currentPlaylistInfo.postValue(Resource(Status.SUCCESS, body.result, null))

                        // get(0) throws on an empty list; the exception lands in the generic catch
                        // and is reported as NETWORK_ERROR_NETWORK_UNREACHABLE.
                        val newTrackInfo = body.result?.tracksInfo?.get(0)

                        if (reloadPlaylistItems) {
                            reloadPlaylist.postValue(Event(body.result))
                        } else {
                            if (newTrackInfo != currentTrackInfo.value) {
                                reloadPlaylist.postValue(Event(newTrackInfo))
                            }
                        }

                        // Compared against the value not yet replaced, because the postValue calls
                        // above apply later on the main thread.
                        if (newTrackInfo != currentTrackInfo.value) {
                            currentTrackInfo.postValue(newTrackInfo)
                        }
                    }
                }

            } else {
                // The posted ServerResult carries the current address and name with the login flag
                // true.
                if (response.code() == 401 || response.code() == 403) {
                    // Change server mode to login mode
                    networkEvent.postValue(Event(Resource.error(PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS, ServerResult(currentServer.data?.ip!!, currentServer.data?.httpPort!!, currentServer.data?.name, true))))
                    Resource.error(PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS, null)
                    return
                } else {
                    networkEvent.postValue(Event(Resource.error(PlaylistRepository.UNKNOWN_ERROR, null)))
                }

            }
        } catch (io: IOException) {
            // IOException is caught before the general Exception, so stream and parse failures map
            // to INVALID_RESPONSE and everything else to NETWORK_ERROR_NETWORK_UNREACHABLE.
            networkEvent.postValue(Event(Resource.error(PlaylistRepository.INVALID_RESPONSE, null)))

        } catch (e: Exception) {
            networkEvent.postValue(Event(Resource.error(PlaylistRepository.NETWORK_ERROR_NETWORK_UNREACHABLE, null)))
        }
    }
    /**
     * Fetches one playlist entry at itemIndex with all tags and returns it to the caller instead
     * of posting it; the stored state is not changed.
     */
    override suspend fun updatePlaylistItem(itemIndex: Int): Resource<PlaylistInfoResponse> {
        try {
            val requestPlayerId = playerId
            val requestData : Any = listOf("status", itemIndex, 1, "tags:${PlaylistRepository.tagsAll}")
            val playerRequest = PlaylistInfoResponse(listOf(playerId ?: "", requestData))
            var response = serverApi.sendPlaylistStatusCommand(playerRequest, currentServer.data?.ip!!, currentServer.data?.httpPort!!, currentServer.data?.authorization)

            // Ignore the response if the player changed meanwhile
            if(requestPlayerId != playerId) {
                return Resource.error("Obsolete query", null)
            }

            if (response.isSuccessful) {
                val body = response.body()
                return body?.let {
                    Resource.success(it)
                } ?: Resource.error("An unknown error occured", null)

            } else {
                return Resource.error("An unknown error occured", null)
            }
        } catch(e: Exception) {
            return Resource.error("Couldn't reach the server. Check your internet connection", null)
        }
    }
    override suspend fun sendPlaylistAction(action: String?, value: String?, delayStatus: Long?) {
        // Without a selected player the action is dropped and nothing is posted.
        if(playerId == null) {
            Resource.error(PlaylistRepository.PLAYER_ERROR_NO_PLAYER, null)

            return
        }
        val currentTime = System.currentTimeMillis()
        // Example with the default of 1000 ms: play/pause at 0 ms and again at 600 ms is a double
        // tap. Every tap stores its time, so a third tap at 1200 ms is compared with 600 ms and is
        // also a double tap.
        val isDoubleTap = if(action != null && lastActions.containsKey(action)) {
            currentTime - (lastActions[action] ?: 0) < preferences.getInt(SettingsFragment.KEY_PREF_DOUBLETAP_SPEED, 1000)
        } else {
            false
        }

        if (action != null) {
            lastActions[action] = currentTime
        }

        try {
            // A single play/pause, or a double tap while the double-tap setting is off, sends
            // "pause". The exception is an unpowered player with auto play turned off, which gets
            // "power" instead.
            val requestData : Any = if(action == PlaylistRepository.SERVER_ACTION_PLAY_PAUSE && !(isDoubleTap && preferences.getBoolean(SettingsFragment.KEY_PREF_DOUBLE_TAP, true))) {
                if(!isPowered() && !(preferences.getBoolean(SettingsFragment.KEY_PREF_AUTO_PLAY, true))) listOf("power") else listOf("pause")
            } else if(action == PlaylistRepository.SERVER_ACTION_PLAY_PAUSE && isDoubleTap) {
                listOf("power")
            } else if(action == PlaylistRepository.SERVER_ACTION_ON_OFF) {
                listOf("power")
            } else if(action == PlaylistRepository.SERVER_ACTION_PREVIOUS_TRACK && !isDoubleTap) {
                // A single "previous" sets the index to the current index, which jumps to the
                // current track again; "-1" is used when no status is stored.
                listOf("playlist", "index", currentPlaylistInfo.value?.data?.playlistCurrentIndex ?: "-1")
            } else if(action == PlaylistRepository.SERVER_ACTION_PREVIOUS_TRACK && isDoubleTap) {
                listOf("playlist", "index", "-1")
            } else if(action == PlaylistRepository.SERVER_ACTION_NEXT_TRACK && !isDoubleTap) {
                // A double-tapped "next" jumps to an absolute index; for example, index 4 in a
                // 5-track list gives (4 + 1) % 5 = 0, the first track. With no index or no tracks
                // it falls back to "+1".
                listOf("playlist", "index", "+1")
            } else if(action == PlaylistRepository.SERVER_ACTION_NEXT_TRACK && isDoubleTap) {
                // Go to the next index, wrapping around to the first track
                val nextIndex = if(currentPlaylistInfo.value?.data?.playlistCurrentIndex ?: -1 != -1 && currentPlaylistInfo.value?.data?.playlistTracks ?: 0 > 0) {
                    (currentPlaylistInfo.value?.data!!.playlistCurrentIndex + 1) % currentPlaylistInfo.value?.data!!.playlistTracks
                } else {
                    "+1"
                }

                listOf("playlist", "index", nextIndex)
            } else if(action == PlaylistRepository.SERVER_ACTION_PLAY_TRACK && value != null) {
                listOf("playlist", "index", value)
            } else if(action == PlaylistRepository.SERVER_ACTION_SET_TIME && value != null) {
                listOf("time", value)
            } else if(action == PlaylistRepository.SERVER_ACTION_VOLUME_UP) {
                // The step comes from the settings; with the default 3 this sends "+3".
                listOf("mixer", "volume", "+${getVolumeIncrements()}")
            } else if(action == PlaylistRepository.SERVER_ACTION_VOLUME_DOWN) {
                listOf("mixer", "volume", "-${getVolumeIncrements()}")
            } else if(action == PlaylistRepository.SERVER_ACTION_VOLUME_SET && value != null) {
                listOf("mixer", "volume", value)
            } else if(action == PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE) {
                listOf("mixer", "muting")
            } else if(action == PlaylistRepository.SERVER_ACTION_SHUFFLE) {
                listOf("playlist", "shuffle")
            } else if(action == PlaylistRepository.SERVER_ACTION_REPEAT) {
                listOf("playlist", "repeat")
            } else {
                // Unknown actions, and actions that need a value but got null, are logged and send
                // a plain status query instead.
                Log.e("sendPlaylistAction", "SHOULD NOT HAPPEN (action:${action})")
                listOf("status", "-", 1, "tags:${PlaylistRepository.tagsAll}")
            }
            val playerRequest = ServerResponse(listOf(playerId ?: "", requestData))

            var response = serverApi.sendPlaylistCommand(playerRequest, currentServer.data?.ip!!, currentServer.data?.httpPort!!, currentServer.data?.authorization)

            if (response.isSuccessful) {
                val body = response.body()
                if (body == null) {
                    Resource.error(PlaylistRepository.INVALID_RESPONSE, null)
                } else {
                    // After a successful command the status is refreshed after delayStatus
                    // milliseconds; null refreshes at once and a negative value skips the refresh.
                    if((delayStatus ?: 0) >= 0) {
                        getPlaylistStatus("sendPlaylistAction", delayStatus = delayStatus)
                    }
                }

            } else {
                // Only 401 and 403 reach the UI, as a login event; other HTTP failures post
                // nothing.
                if (response.code() == 401 || response.code() == 403) {
                    // Change server mode to login mode
                    networkEvent.postValue(Event(Resource.error(PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS, ServerResult(currentServer.data?.ip!!, currentServer.data?.httpPort!!, currentServer.data?.name, true))))
                    return
                }

                Resource.error(PlaylistRepository.INVALID_RESPONSE, null)
            }
        } catch (io: IOException) {
            networkEvent.postValue(Event(Resource.error(PlaylistRepository.INVALID_RESPONSE, null)))
        } catch (e: Exception) {
            networkEvent.postValue(Event(Resource.error(PlaylistRepository.NETWORK_ERROR_NETWORK_UNREACHABLE, null)))
        }
    }
    override fun getVolumeIncrements(): Int {
        return preferences.getInt(SettingsFragment.KEY_PREF_VOLUME_INCREMENTS, 3)
    }

    /**
     * Returns seconds until the next poll, aimed shortly before the current track ends and kept
     * within the refresh-delay setting (default 30).
     */
    override fun getNextCheckDelay(from: String?): Double {
        val maxRescanDelay = preferences.getInt(SettingsFragment.KEY_PREF_REFRESH_DELAY, 30).toDouble()
        // A missing track info gives a null duration, which is not 0.0, so it falls to the second
        // branch with a duration of 0.
        var rescanDelay = if((currentPlaylistInfo.value?.data?.playlistTracks ?: 0) == 0 || currentTrackInfo.value?.duration == 0.0) {
            // No playlist or no track duration. Use the 'refresh delay' setting.
            maxRescanDelay + 1
        } else {
            (currentTrackInfo.value?.duration ?: 0.0) - (currentPlaylistInfo.value?.data?.time ?: 0.0) + 1
        }


        // Examples with a maximum of 30: duration 200 at time 180 gives 21, then 16 after
        // subtracting 5; time 100 gives 101, clamped to 30; an empty playlist gives 31, clamped to
        // 30.
        if(rescanDelay > maxRescanDelay) {
            rescanDelay = maxRescanDelay
        } else if(rescanDelay < PlaylistRepository.MIN_CHECK_DELAY) {
            rescanDelay = PlaylistRepository.MIN_CHECK_DELAY
        } else if(rescanDelay > 5) {
            // Check again 5 seconds before the end of the track.
            rescanDelay = rescanDelay - 5
        }

        return rescanDelay
    }

    /**
     * Changes the stored object in place and posts the same object again so observers are told;
     * when nothing is stored, null is posted.
     */
    override fun updateAssumedTime(assumedTime: Double) {
        currentPlaylistInfo.value?.data?.time = assumedTime
        currentPlaylistInfo.postValue(currentPlaylistInfo.value)
    }

    /**
     * Uses setValue, so this must run on the main thread. The playlist becomes null rather than
     * LOADING.
     */
    override fun clearCurrentPlaylist() {
        currentTrackInfo.value = null
        currentPlaylistInfo.value = null
        this.playerId = null
    }

    override fun getAuthorizationHeader(altServerUrl: String?) : String? {
        // Credentials are stored per server address.
        val serverUrl = altServerUrl ?: "${currentServer.data?.ip}:${currentServer.data?.httpPort}"
        // No header is built when the username for this address is missing or empty; an empty
        // password is still encoded.
        val authorizationToByteArray = if((preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverUrl, "") ?: "") != "") {
            "${preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverUrl, "")}:${preferences.getString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverUrl, "")}".toByteArray()
        } else {
            null
        }

        var authorizationHeader: String? = null
        if(authorizationToByteArray != null) {
            val strAuthorization: String
            // java.util.Base64 is only available from API 26; older devices use
            // android.util.Base64 with NO_WRAP, which keeps line breaks out of the header value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val encoder = Base64.getEncoder()
                strAuthorization = encoder.encodeToString("${preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverUrl, "")}:${preferences.getString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverUrl, "")}".toByteArray())
            } else {
                strAuthorization = android.util.Base64.encodeToString("${preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverUrl, "")}:${preferences.getString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverUrl, "")}".toByteArray(), android.util.Base64.NO_WRAP)
            }
            // Example: username "a" and password "b" give "a:b", encoded as "Basic YTpi".
            authorizationHeader = "Basic ${strAuthorization}"
        }

        return authorizationHeader

    }

}
