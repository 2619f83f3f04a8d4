/*
 * Holds the chosen music server, its player and that player's playlist for the UI, and caches
 * known servers as JSON in SharedPreferences. A scan runs through the repository and calls back
 * onScanFinished; scanServers then queries every found server in parallel and passes usable
 * answers to storeServer, which merges them into the cache and may promote one to current server
 * and pick its player. Choosing a player loads the playlist, which initialisePlaylist expands to
 * full length with placeholders. selectCurrentServer must run first, since its LOADING state lets
 * the next stored server become current. scheduleNextStatusCheck polls status through a Handler.
 */
package com.midenia.xsqueezeit.ui.main

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.midenia.xsqueezeit.DispatcherProvider
import com.midenia.xsqueezeit.EnvironmentStatus
import com.midenia.xsqueezeit.Event
import com.midenia.xsqueezeit.PlaylistRepository
import com.midenia.xsqueezeit.Resource
import com.midenia.xsqueezeit.ScanNetworkTask
import com.midenia.xsqueezeit.Status
import com.midenia.xsqueezeit.models.PlayerInfo
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.models.ServerResultDeserializer
import com.midenia.xsqueezeit.models.ServersDetailsResponse
import com.midenia.xsqueezeit.models.TrackInfo
import com.midenia.xsqueezeit.ui.settings.SettingsFragment
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.ConcurrentLinkedQueue
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

@HiltViewModel
class PlaylistViewModel @Inject constructor(val playlistRepository: PlaylistRepository,
                                            val preferences: SharedPreferences,
                                            val environmentStatus: EnvironmentStatus,
                                            val dispatchers: DispatcherProvider
) : ViewModel(), ScanNetworkTask.ScanNetworkCallback {
    companion object {
        const val NO_TIME = "-:--"
        /**
         * Preference key under which the whole storedServers map is saved as JSON by storeServer
         * and read back in init.
         */
        const val STORED_SERVERS = "STORED_SERVERS"
        /**
         * Preference key of the last chosen player id; getFavouritePlayer prefers the player with
         * this id.
         */
        const val CURRENT_PLAYER = "CURRENT_PLAYER"
    }

    var snackbar: Snackbar? = null
    /**
     * Must be assigned from outside; while it is null, scheduleNextStatusCheck posts nothing and
     * the polling loop never starts.
     */
    var updateTrackDetailsHandler: Handler? = null

    /**
     * Reset to null whenever the player or playlist is cleared.
     */
    var firstVisibleItem: Int? = null

    /**
     * selectCurrentServer sets it to LOADING with null data; storeServer later posts SUCCESS, or
     * an error carrying the server when its login failed.
     */
    private val _currentServer = MutableLiveData<Resource<ServerResult?>>()   // currently selected server
    var currentServer: LiveData<Resource<ServerResult?>> = _currentServer

    private var _currentPlayer = MutableLiveData<Event<PlayerInfo?>>()
    var currentPlayer: LiveData<Event<PlayerInfo?>> = _currentPlayer

    /**
     * Keys are "host:port" strings in getServerFromCache, addServerToCache and clearStoredPlayers,
     * and the server's serverUrl in storeServer.
     */
    var storedServers: MutableMap<String, ServerResult> = mutableMapOf()

    /**
     * Runs after storedServers is initialised, because properties and init blocks run in
     * declaration order; properties declared further down are not ready here.
     */
    init {
        try {
            val stringStoredServers = preferences.getString(STORED_SERVERS, null)
            if (stringStoredServers != null) {
                storedServers = ServerResultDeserializer.gson.fromJson(
                    stringStoredServers,
                    ServerResultDeserializer.mutableMapServerResultType
                )
            }
        }
        catch (e: Exception) {
            // A stored value that cannot be parsed is dropped, so the map stays empty and the next
            // launch starts fresh.
            preferences.edit()?.remove(STORED_SERVERS)?.apply()
        }
    }

    /**
     * Entries may be placeholders built as TrackInfo(index) by initialisePlaylist; real tracks are
     * swapped in by index later.
     */
    internal val _playlist = MutableLiveData<Resource<MutableList<TrackInfo?>>>()
    var playlist: LiveData<Resource<MutableList<TrackInfo?>>> = _playlist
    /**
     * These five are the repository's own LiveData objects, so observers see its updates directly.
     */
    var playlistInfo: LiveData<Resource<PlaylistInfo>> = playlistRepository.currentPlaylistInfo
    var currentTrack: LiveData<TrackInfo>                       = playlistRepository.currentTrackInfo
    var startingPlaying: LiveData<Event<Boolean>>       = playlistRepository.startingPlaying
    var reloadPlaylist: LiveData<Event<Any?>>           = playlistRepository.reloadPlaylist
    var networkEvent: LiveData<Event<Resource<Any>>>    = playlistRepository.networkEvent

    internal val _scannedServer = MutableLiveData<Event<Resource<ServersDetailsResponse?>>>()                   // server info notified by scanner
    val scannedServer: LiveData<Event<Resource<ServersDetailsResponse?>>> = _scannedServer


    fun scheduleNextStatusCheck(from: String) {
        // The delay is in seconds and may be fractional; for example 2.5 becomes 2500 ms below.
        val nextCheck = playlistRepository.getNextCheckDelay("PVM")

        // Clears every pending callback first, so at most one polling chain is queued even if this
        // is called repeatedly.
        updateTrackDetailsHandler?.removeCallbacksAndMessages(null)
        // Polling runs only while status checks are enabled, the service is not running and a
        // track is known; once any of these fails, the chain stops because nothing is reposted.
        if (runStatusChecks().value == true &&
            isServiceRunning().value == false &&
            currentTrack.value != null

        ) {
            updateTrackDetailsHandler?.postDelayed(
                {
                    viewModelScope.launch(dispatchers.io()) {
                        // Checked again because the track may have been cleared during the delay.
                        if(currentTrack.value != null) {
                            getCurrentPlaylistStatus("scheduleNextStatusCheck() (PVM)")
                        }
                        withContext(dispatchers.default()) {
                            // Re-arms the loop after each status request; the conditions above are
                            // tested again each time.
                            scheduleNextStatusCheck("scheduleNextStatusCheck (PVM)")
                        }
                    }
                },
                (nextCheck * 1000).roundToLong()
            )
        }
    }


    fun runStatusChecks(): LiveData<Boolean> = environmentStatus.runStatusChecks

    fun isServiceRunning(): LiveData<Boolean> = environmentStatus.serviceRunning

    fun isConnected(): LiveData<Boolean> = environmentStatus.isConnected

    fun startSqueezeScan(applicationContext: Context) {
        // Clears the selection, player and playlist first, so the LOADING state lets the first
        // server stored from the scan become current.
        selectCurrentServer(null)
        viewModelScope.launch(dispatchers.io()) {
            playlistRepository.startSqueezeScan(applicationContext, this@PlaylistViewModel)
        }
    }


    fun loadSingleServer(currentServerIp: String? = null, currentServerPort: String? = null) {
        // Resolves the address through the cache, falling back to the saved preferences.
        loadSingleServer(getServerFromCache(currentServerIp, currentServerPort))
    }


    fun loadSingleServer(currentServer: ServerResult? = null) {
        // The argument is evaluated before selectCurrentServer resets _currentServer, so the old
        // current server is still readable here.
        selectCurrentServer(currentServer ?: _currentServer.value?.data)

        viewModelScope.launch(dispatchers.main()) {
            // Reads the server selectCurrentServer just handed to the repository; with a null
            // server or an empty ip there is nothing to scan.
            playlistRepository.currentServer.data?.let {
                scanServers(listOf(it))
            }
        }
    }


    override fun onScanFinished(mServerMap: Map<String, ServerResult>) {
        if(mServerMap.isNotEmpty()) {
            viewModelScope.launch {
                scanServers(mServerMap.values.toList())
            }
        } else {
            // An empty scan result is reported to the UI as an unreachable server.
            _scannedServer.postValue(
                Event(
                    Resource(
                        Status.ERROR,
                        null,
                        PlaylistRepository.NETWORK_ERROR_SERVER_UNREACHABLE
                    )
                )
            )
        }
    }


    internal fun scanServers(servers: List<ServerResult?>) {
        // Runs in its own scope on the IO dispatcher, with one child coroutine per server so all
        // servers are queried at once.
        CoroutineScope(dispatchers.main()).launch(dispatchers.io())  {
            // A concurrent queue, because the child coroutines add to it from several IO threads.
            val responses = ConcurrentLinkedQueue<Resource<ServersDetailsResponse?>>()
            servers.map { serverResult ->
                launch {
                    val serverDetailsResponse = playlistRepository.getServerDetails(serverResult)

                    responses.add(serverDetailsResponse)

                    // Successful answers and answers marked with a login error are stored; every
                    // other answer is only kept in the queue for the summary below.
                    if(serverDetailsResponse.status != Status.SUCCESS &&
                        serverDetailsResponse.data?.result?.loginError != true) {
                        // keep track of the others
                        return@launch
                    }
                    storeServer(serverDetailsResponse.data?.result!!)
                }
            }.joinAll()

            // The distinct statuses must be exactly ERROR: statuses ERROR and SUCCESS give two
            // keys, so no failure is posted; an empty server list gives no keys and posts nothing.
            if(responses.associateBy { it.status }.keys.let { it.size == 1 && Status.ERROR in it }) {
                // ONLY if we got errors do we notify UI of overall failure
                val serverDetailsResponse =
                    responses.find { it.message == PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS }?.data

                // A server that rejected the credentials is still stored, so the UI can offer it
                // again.
                if (serverDetailsResponse?.result != null) {
                    storeServer(serverDetailsResponse.result!!)
                }

                _scannedServer.postValue(Event(
                        Resource(
                            Status.ERROR,
                            serverDetailsResponse,
                            if (serverDetailsResponse == null) {
                                // With no credential failure, the message tells a lost network
                                // apart from a server that did not answer.
                                if(isConnected().value == false) {
                                    PlaylistRepository.NETWORK_ERROR_NETWORK_UNREACHABLE
                                } else {
                                    PlaylistRepository.NETWORK_ERROR_SERVER_UNREACHABLE
                                }
                            } else {
                                PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS
                            }
                        )
                    )
                )
            }
        }
     }


    /**
     * Lets other screens report failed credentials through the same event stream the scan uses.
     */
    fun notifyLoginError() {
        _scannedServer.postValue(
            Event(
                Resource(
                    Status.ERROR,
                    null,
                    PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS
                )
            )
        )
    }


    internal fun selectCurrentServer(currentServer: ServerResult? = null) {
        // Clearing the player uses setValue, so like the last line this method must run on the
        // main thread.
        clearCurrentPlayer()

        // Only a non-empty ip is saved to preferences; any other input leaves the repository with
        // a LOADING state and no server.
        if(currentServer != null && currentServer.ip != "") {
            // only log it in the cache when it is a proper server
            preferences.edit()?.putString(SettingsFragment.KEY_PREF_SERVER_IP, currentServer.ip)?.putString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, currentServer.httpPort)?.apply()
            playlistRepository.currentServer = Resource(Status.LOADING, currentServer, "selectCurrentServer")
        } else {
            playlistRepository.currentServer = Resource(Status.LOADING, null, "selectCurrentServer")
        }

        _currentServer.value = Resource(Status.LOADING, null, "selectCurrentServer")
    }


    fun setCurrentServer(currentServerIp: String? = null, currentServerPort: String? = null) {
        // A null ip puts both the repository and the UI into an error state and clears the player;
        // an empty ip does nothing at all.
        if (currentServerIp == null) {
            playlistRepository.currentServer = Resource(Status.ERROR, null, "setCurrentServer")
            _currentServer.postValue(Resource(Status.ERROR, null, "setCurrentServer"))
            _currentPlayer.postValue(Event(null))

        } else if(currentServerIp != "") {
            // A missing port is saved as "9000".
            preferences.edit()?.putString(SettingsFragment.KEY_PREF_SERVER_IP, currentServerIp)?.putString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, currentServerPort ?: "9000")?.apply()
        }
    }


    fun clearStoredServers() {
        // Only replaces the map in memory; the saved JSON is overwritten the next time storeServer
        // runs.
        storedServers = mutableMapOf()
        clearStoredPlayers()
    }

    fun clearStoredPlayers() {
        // Without a current server the key becomes "null:null", which matches no entry built from
        // real addresses.
        val serverKey = "${currentServer.value?.data?.ip}:${currentServer.value?.data?.httpPort}"

        if (storedServers.containsKey(serverKey)) {
            storedServers[serverKey]?.playerCount = 0
            storedServers[serverKey]?.playersInfo = null
        }
    }


    fun getServerFromCache(host: String? = null, port: String? = null): ServerResult? {
        val serverKey = "${host}:${port}"

        // A hit returns the cached entry; a miss builds a new one from the arguments, or from the
        // saved ip and port with defaults "localhost" and "9000", and does not add it to the
        // cache.
        return if (storedServers.containsKey(serverKey)) {
            storedServers[serverKey]!!
        } else {
            // else use what was used last time
            ServerResult(
                host ?: preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost")!!,
                port ?: preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000")!!
            )
        }
    }


     fun addServerToCache(host: String, port: String) {
        val serverKey = "${host}:${port}"

        // An existing entry is never overwritten, so players already remembered for it are kept.
        if (!storedServers.containsKey(serverKey)) {
            storedServers[serverKey] = ServerResult(host, port, serverKey, null)
        }
    }


    /**
     * Synchronized because scanServers calls it from parallel coroutines that all change
     * storedServers and the repository's current server.
     */
    @Synchronized
    fun storeServer(potentialServer: ServerResult) {
        // keep track of the players already seen before on this server
        val serverKey = potentialServer.serverUrl
        // The new entry keeps the players remembered from the previous entry; this call's players
        // are merged into it in getFavouritePlayer.
        storedServers[serverKey] = ServerResult(
            potentialServer.ip,
            potentialServer.httpPort,
            potentialServer.name,
            storedServers[potentialServer.serverUrl]?.playersInfo
        )

        // set server IP and port, cache it, and note the server as loaded
        if(playlistRepository.currentServer.status == Status.LOADING ||
            (playlistRepository.currentServer.data?.loginError == true && potentialServer.loginError == false) ||
            (playlistRepository.currentServer.data?.playerCount == 0 && (potentialServer.playerCount ?: 0) > 0)
        ) {
            // Promotion happens while a selection is still LOADING, so the first stored server
            // wins, or when this server beats the current one: no login error against one, or
            // players against none.
            setCurrentServer(potentialServer.ip, potentialServer.httpPort)
            playlistRepository.currentServer = Resource(Status.SUCCESS, potentialServer, "storeServer: ${System.currentTimeMillis()}")
        }

        // get ready to set or reset a player to unselected
        var playerToSet: PlayerInfo? = null

        // A player is picked only when the server reports players and lists them; otherwise
        // playerToSet stays null.
        if ((potentialServer.playerCount ?: 0) > 0 && !potentialServer.playersInfo.isNullOrEmpty()) {
            // find a player to set
            playerToSet = getFavouritePlayer(potentialServer.serverUrl, potentialServer.playersInfo)
        }

        // set player - PlaylistRepository needs it as well
        if(playlistRepository.currentServer.status == Status.SUCCESS &&
            playlistRepository.currentServer.data == potentialServer
        ) {
            // Only the current server updates the UI; other servers are cached silently.
            if (potentialServer.loginError == true) {
                _currentServer.postValue(Resource.error(PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS, potentialServer))
            } else {
                _currentServer.postValue(Resource.success(potentialServer))
            }

            // A null player leads to a "no player" playlist error.
            setCurrentPlayer(playerToSet)
        }

        // store servers
        preferences.edit()
            ?.putString(STORED_SERVERS, Gson().toJson(storedServers, MutableMap::class.java))
            ?.apply()
    }


    fun clearCurrentPlayer() {
        // Uses setValue throughout, so callers must be on the main thread.
        doubleBackToExitPressedOnce.value = false
        firstVisibleItem = null
        playlistRepository.clearCurrentPlaylist()
        _currentPlayer.value = Event(null)
        _playlist.value            = Resource(Status.LOADING, null, "clearCurrentPlayer()")
    }


    /**
     * Unlike clearCurrentPlayer, this keeps the player and the repository's playlist and only
     * resets the local list.
     */
    internal fun clearCurrentPlaylist() {
        doubleBackToExitPressedOnce.value = false
        firstVisibleItem = null
        _playlist.value            = Resource(Status.LOADING, null, "clearCurrentPlaylist()")
    }


    fun setCurrentPlayer(newCurrentPlayer: PlayerInfo?) {
        // A non-null player has its id saved and passed to the repository before the playlist load
        // starts, so the load targets that player.
        _currentPlayer.postValue(Event(newCurrentPlayer))

        if(newCurrentPlayer != null) {
            preferences.edit()?.putString(CURRENT_PLAYER, newCurrentPlayer.playerId)?.apply()
            playlistRepository.playerId = newCurrentPlayer.playerId
            loadCurrentPlaylist()
        } else {
            _playlist.postValue(Resource(Status.ERROR, null, PlaylistRepository.PLAYER_ERROR_NO_PLAYER))
        }
    }


    // get the favourite one or the first one on the list, or the currently playing one
    private fun getFavouritePlayer(serverKey: String, playersInfo: List<PlayerInfo?>?): PlayerInfo? {
        // storeServer has just written this key, so the entry exists; previously seen players are
        // indexed by id.
        val onSpotPlayers = storedServers[serverKey]!!.playersInfo?.associateBy { it!!.playerId }?.toMutableMap() ?: mutableMapOf()

        val currentPlayerID   = preferences.getString(CURRENT_PLAYER, null)
        var currentPlayerInfo: PlayerInfo? = null

        for (playerInfo:PlayerInfo? in playersInfo.orEmpty()) {
            // The saved id always wins, even over a playing player found earlier; a playing player
            // is taken only if nothing is chosen yet. With saved id "B" and players [A playing, B
            // idle], A is taken first and then replaced by B.
            if( playerInfo?.playerId == currentPlayerID ||
                (currentPlayerInfo == null && playerInfo?.isPlaying == true)
            ) {
                currentPlayerInfo = playerInfo
            }
            // Players missing from this answer stay remembered; players present replace their
            // older info.
            if(playerInfo?.playerId != null) {
                // keep the latest info of every player seen
                onSpotPlayers[playerInfo.playerId] = playerInfo
            }
        }
        // remember all players seen on this server
        storedServers[serverKey]?.playersInfo = onSpotPlayers.values.toList()

        // With no saved or playing player, the first listed player is chosen; an empty list gives
        // null.
        return currentPlayerInfo ?: playersInfo?.firstOrNull()
    }



    fun loadCurrentPlaylist() {
        viewModelScope.launch(dispatchers.io()) {
            playlistRepository.loadCurrentPlaylist(5)
        }
    }


    /**
     * With 10 tracks, current index 4 and three real tracks, slots 4 to 6 hold tracksInfo[0] to
     * [2] and the other seven are placeholders.
     */
    fun initialisePlaylist(playlistInfo: PlaylistInfo?) {
        val tracksInfo = playlistInfo?.tracksInfo
        _playlist.postValue(

            if (tracksInfo == null || playlistInfo.playlistTracks <= 0) {
                Resource(Status.ERROR, mutableListOf(), PlaylistRepository.PLAYLIST_ERROR_PLAYLIST_EMPTY)
            } else {
                Resource(
                    Status.SUCCESS,
                    (0 until playlistInfo.playlistTracks).mapIndexed { index, _ ->
                        if (index in playlistInfo.playlistCurrentIndex until playlistInfo.playlistCurrentIndex + tracksInfo.size) {
                            // swap in real info for number of spaces holding place, if present
                            tracksInfo[index - playlistInfo.playlistCurrentIndex]!!
                        } else {
                            // the rest are dummies
                            TrackInfo(index)
                        }
                    }.toMutableList(),
                    ""
                )
            }
        )
    }


    fun getCurrentPlaylistStatus(from: String? = null) {
        // No request is sent until the playlist holds entries, placeholders included.
        if(!_playlist.value?.data.isNullOrEmpty()) {
            viewModelScope.launch(dispatchers.io()) {
                playlistRepository.getPlaylistStatus(from)
            }
        }
    }


    fun updateCurrentPlaylistItemDetails(currentTrackInfo: TrackInfo) {
        // The index must be below the list size; with 10 entries, index 10 finds no slot and the
        // update is ignored.
        val previousTrackInfo = if(_playlist.value?.data?.size ?: 0 > currentTrackInfo.playlistIndex) {
            _playlist.value?.data?.get(currentTrackInfo.playlistIndex)
        } else {
            null
        }

        // Only a changed track is replaced; the same list object is posted again to notify
        // observers.
        if (previousTrackInfo != null && currentTrackInfo != previousTrackInfo) {
            _playlist.value?.data?.set(currentTrackInfo.playlistIndex, currentTrackInfo)
            _playlist.postValue(_playlist.value)
        }
    }


    fun updatePlaylistItem(itemIndex: Int) {
        // Nothing is requested while disconnected.
        if(isConnected().value == true) {
            viewModelScope.launch(dispatchers.io()) {
                playlistRepository.updatePlaylistItem(itemIndex).let { apiResponse ->
                    withContext(dispatchers.main()) {
                        if (apiResponse.status == Status.SUCCESS) {
                            // mark them down and prep for LiveData
                            apiResponse.data?.result?.tracksInfo?.also { tracksInfo ->
                                try {
                                    // Each returned track is written at its own playlistIndex; an
                                    // index outside the list throws and is caught below.
                                    if (tracksInfo.isNotEmpty()) {
                                        tracksInfo.filterNotNull().forEach { trackInfo ->
                                            _playlist.value?.data?.set(trackInfo.playlistIndex, trackInfo)
                                        }
                                        _playlist.postValue(_playlist.value)
                                    }
                                } catch (e: Exception) {
                                    Log.e("updatePlaylistItem", "Bad luck?")
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    fun sendPlaylistAction(action: String, value: String? = null, delayStatus: Long? = 0, clearPlaylist: Boolean = false) {
        // Clearing the local list first means the UI shows LOADING while the action runs.
        if(clearPlaylist) {
            clearCurrentPlaylist()
        }
        viewModelScope.launch(dispatchers.io()) {
            // When clearing, -1 is passed as the delay instead of delayStatus, and the playlist is
            // reloaded once the action returns.
            playlistRepository.sendPlaylistAction(action, value, if(clearPlaylist) -1 else delayStatus)
            withContext(dispatchers.default()) {
                if(clearPlaylist) {
                    loadCurrentPlaylist()
                }
            }
        }
    }


    /**
     * These four calls hand over to the repository, which holds the playback state.
     */
    fun isPlaying(plInfo: PlaylistInfo? = null): Boolean {
        return playlistRepository.isPlaying(plInfo)
    }


    fun isPowered(plInfo: PlaylistInfo? = null): Boolean {
        return playlistRepository.isPowered(plInfo)
    }


    fun canSeek(): Boolean {
        return playlistRepository.canSeek()
    }


    fun updateAssumedTime(assumedTime: Double) {
        playlistRepository.updateAssumedTime(assumedTime)
    }







    /**
     * Declared after the init block, so it is not yet set while init runs; clearCurrentPlayer and
     * clearCurrentPlaylist reset it to false.
     */
    var doubleBackToExitPressedOnce: MutableLiveData<Boolean>   = MutableLiveData(false)
    /**
     * Holds null until a result is set.
     */
    var moPubInitialized: MutableLiveData<Resource<Any>?>                = MutableLiveData(null)
    // MoPub initialisation
    var mInterstitialAdDelay: Long                  = System.currentTimeMillis()

}
