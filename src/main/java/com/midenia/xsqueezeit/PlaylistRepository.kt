/*
 * Declares how a playlist repository works with a media server and one of its players, without
 * supplying an implementation. Suspend functions fetch server details, load or refresh the
 * playlist status and send player actions, while plain functions answer questions about power,
 * playback, seeking and volume steps. Results reach observers through the shared MutableLiveData
 * fields, and currentServer with playerId identify the server and player being worked on.
 */
package com.midenia.xsqueezeit

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.PlaylistInfoResponse
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.models.ServersDetailsResponse
import com.midenia.xsqueezeit.models.TrackInfo

interface PlaylistRepository {
    /**
     * Error codes and action names are plain string constants, so implementations and callers
     * share one set of values; sendPlaylistAction takes its action as a String rather than a typed
     * enum.
     */
    companion object {
        const val UNKNOWN_ERROR = "unknown_error"
        const val NETWORK_ERROR_NETWORK_UNREACHABLE = "error_no_network"
        const val NETWORK_ERROR_SERVER_UNREACHABLE = "error_no_server"
        const val LOGIN_ERROR_WRONG_CREDENTIALS = "error_login_error"
        const val PLAYER_ERROR_NO_PLAYER = "error_no_player"
        const val PLAYLIST_ERROR_PLAYLIST_EMPTY = "error_playlist_empty"
        const val INVALID_RESPONSE = "invalid_response"
        const val SERVER_ACTION_PREVIOUS_TRACK = "previousTrack"
        const val SERVER_ACTION_PLAY_PAUSE = "playPause"
        const val NETWORK_MALFORMED_URL = "NETWORK_MALFORMED_URL"
        const val MIN_CHECK_DELAY = 5.0
        const val PROTOCOL = "http://"
        const val defaultPlayerName = "XSqueezeIt"
        /**
         * Three comma-separated tag lists of growing breadth: every tag in tagsMain appears in
         * tagsAll, and every tag in tagsAll appears in tagsExtreme.
         */
        const val tagsAll = "a,l,j,C,N,u,t,y,L,c,K,d"
        const val tagsExtreme = "a,A,B,c,C,d,e,f,g,G,i,I,j,J,k,K,l,L,m,M,n,N,o,p,P,D,U,q,r,R,O,s,S,t,T,u,v,w,x,X,y,Y"
        const val tagsMain = "a,l,j,t,c,K,u"
        const val SERVER_ACTION_ON_OFF = "onOff"
        const val SERVER_ACTION_NEXT_TRACK = "nextTrack"
        const val SERVER_ACTION_VOLUME_DOWN = "volumeDown"
        const val SERVER_ACTION_VOLUME_SET = "volumeSet"
        const val SERVER_ACTION_VOLUME_UP = "volumeUp"
        const val SERVER_ACTION_VOLUME_MUTE_UNMUTE = "muting"
        const val SERVER_ACTION_REPEAT = "repeat"
        const val SERVER_ACTION_SHUFFLE = "shuffle"
        const val SERVER_ACTION_SET_TIME = "setTime"
        const val SERVER_ACTION_RESTART_TRACK = "restartTrack"
        const val SERVER_ACTION_PLAY_TRACK = "playTrack"
        /**
         * As a compile-time constant, any check against premium is settled when the app is built.
         */
        const val premium = false
    }
    /**
     * Unlike the fields below it, this is not LiveData, so changing it alone notifies no observer.
     */
    var currentServer : Resource<ServerResult>
    var playerId : String?
    var currentPlaylistInfo: MutableLiveData<Resource<PlaylistInfo>>
    var currentTrackInfo: MutableLiveData<TrackInfo>
    var reloadPlaylist: MutableLiveData<Event<Any?>>
    var networkEvent: MutableLiveData<Event<Resource<Any>>>
    var startingPlaying : MutableLiveData<Event<Boolean>>

    fun getNextCheckDelay(from: String?) : Double

    suspend fun getServerDetails(checkServer: ServerResult? = null): Resource<ServersDetailsResponse>

    fun startSqueezeScan(applicationContext: Context?, callback: ScanNetworkTask.ScanNetworkCallback)

    fun getAuthorizationHeader(altServerUrl: String? = null): String?

    suspend fun loadCurrentPlaylist(numTracks: Int? = 1)

    /**
     * Both this and loadCurrentPlaylist return nothing, so any status they fetch can only reach
     * callers through the shared fields.
     */
    suspend fun getPlaylistStatus(from: String? = null, numTracks: Int? = 1, delayStatus: Long? = 0L)
    fun clearCurrentPlaylist()

    suspend fun sendPlaylistAction(action: String?, value: String? = null, delayStatus: Long? = 0L)

    fun isPowered(plInfo: PlaylistInfo? = null) : Boolean

    fun isPlaying(plInfo: PlaylistInfo? = null) : Boolean

    /**
     * The Resource itself is non-null, but its data may still be null.
     */
    suspend fun updatePlaylistItem(itemIndex: Int): Resource<PlaylistInfoResponse?>

    fun canSeek() : Boolean

    fun getVolumeIncrements() : Int

    /**
     * update the assumed time
     */
    fun updateAssumedTime(assumedTime: Double)
}
