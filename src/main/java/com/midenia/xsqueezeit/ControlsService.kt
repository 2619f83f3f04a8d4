/*
 * Keeps a foreground media notification and a remote-playback media session in step with the state
 * held by the playlist repository. onCreate wires LiveData observers: connection and playlist
 * changes call startForegroundService on this service, which re-runs onStartCommand to rebuild the
 * session metadata, playback state and notification from current values. A main-looper Handler
 * drives a polling loop that fetches playlist status on the IO dispatcher and then schedules the
 * next check. Seeks and hardware volume keys reach the server through the session's callback and a
 * VolumeProviderCompat that folds key presses into up, down or mute commands. LargeIconBitmap
 * caches album art, loads it with Glide and restarts the service when a bitmap arrives, so the
 * notification is rebuilt with the art.
 */
package com.midenia.xsqueezeit

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.media.VolumeProviderCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.midenia.xsqueezeit.models.TrackInfo
import com.midenia.xsqueezeit.ui.main.MainActivity

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlin.math.roundToLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(LifecycleService::class)
class ControlsService : Hilt_ControlsService() {
    @Inject
    lateinit var glide: RequestManager

    @Inject
    lateinit var playlistRepo: PlaylistRepository

    @Inject
    lateinit var environmentStatus: EnvironmentStatus

    /**
     * Created in onCreate because it needs the injected glide and playlistRepo; it keeps the
     * cached art between notification rebuilds.
     */
    lateinit var largeIconBitmap: LargeIconBitmap
    /**
     * All its messages are pending status checks, so removeCallbacksAndMessages(null) cancels the
     * polling loop as a whole.
     */
    private lateinit var updateTrackDetailsHandler: Handler
    /**
     * Stays null below Lollipop, which is why every use goes through a safe call.
     */
    private var mediaSession: MediaSessionCompat? = null

    override fun onCreate() {
        super.onCreate()

        largeIconBitmap = LargeIconBitmap(glide, playlistRepo)
        updateTrackDetailsHandler = Handler(Looper.getMainLooper())

        // Switches the polling loop: true starts a cycle, false or null cancels the queued check.
        // A fetch already running on IO stops there, because scheduleNextStatusCheck posts again
        // only while runStatusChecks is true.
        environmentStatus.runStatusChecks.observe(this) {
            if (it == true) {
                scheduleNextStatusCheck("isServiceRunning (CS)")
            } else {
                updateTrackDetailsHandler.removeCallbacksAndMessages(null)
            }
        }
        // Every connection change restarts the service so the notification is redrawn, for
        // instance with the wifi-off icons; on connect it also fetches status, passing delayStatus
        // = 1000.
        environmentStatus.isConnected.observe(this) {
            if (it == true) {
                lifecycleScope.launch(Dispatchers.IO) {
                    playlistRepo.getPlaylistStatus("isConnected.observe (CS)", delayStatus = 1000)
                }
            }
            ContextCompat.startForegroundService(
                applicationContext,
                Intent(applicationContext, ControlsService::class.java)
            )
        }

        // Declared outside the session block so the playlist observer further down can push the
        // server's mixer volume into it; it stays null below Lollipop.
        var volumeProvider: VolumeProviderCompat? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ControlsReceiver is given as the media button receiver component, with no
            // PendingIntent.
            mediaSession = MediaSessionCompat(
                this,
                "ControlsService",
                ComponentName(packageName, ControlsReceiver::class.java.name),
                null
            ).apply {
                setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
                setCallback(object : MediaSessionCompat.Callback() {
                    // The session reports milliseconds and the server action takes whole seconds
                    // as a string, e.g. 95500 ms becomes "95".
                    override fun onSeekTo(pos: Long) {
                        super.onSeekTo(pos)
                        this@ControlsService.lifecycleScope.launch(Dispatchers.IO) {
                            playlistRepo.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_SET_TIME, (pos / 1000).toInt().toString())
                        }
                    }
                })

                // Absolute control over 0..100, starting at the server's mixerVolume or 0 when no
                // playlist data has arrived yet.
                volumeProvider = object : VolumeProviderCompat(
                    VOLUME_CONTROL_ABSOLUTE,
                    100,
                    playlistRepo.currentPlaylistInfo.value?.data?.mixerVolume ?: 0
                ) {
                    // Dropped while disconnected. A request for 0 does not overwrite a
                    // currentVolume that is already 0 or negative, so a muted level stored as a
                    // negative number survives; the value is sent to the server in every connected
                    // case.
                    override fun onSetVolumeTo(volume: Int) {
                        super.onSetVolumeTo(volume)
                        if (environmentStatus.isConnected.value != true) return

                        if (volume !=0 || currentVolume > 0)
                            currentVolume = volume
                        this@ControlsService.lifecycleScope.launch(Dispatchers.IO) {
                            playlistRepo.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_SET, volume.toString(), -1)
                        }
                    }

                    // Holds the command built up from key presses until a zero-direction call
                    // applies it; it persists across calls on this provider object.
                    var command: String? = null
                    // A non-zero direction only records or changes the pending command; a zero
                    // direction applies it. Repeated presses in one direction collapse into one
                    // command, e.g. up, up, 0 sends a single volume up, while up, down, 0 becomes
                    // mute/unmute.
                    override fun onAdjustVolume(direction: Int) {
                        if (environmentStatus.isConnected.value != true) return

                        // currentVolume is updated locally to predict the server's new level. A
                        // negative value means muted, with the magnitude holding the level from
                        // before the mute: muting 40 gives -40, and unmuting restores 40.
                        if (direction == 0 && command != null) {
                            // command received
                            val increments = playlistRepo.getVolumeIncrements()

                            if (currentVolume >= 0) {
                                // Clamped at both ends: with increments of 5, up from 97 gives
                                // maxVolume (100) and down from 3 gives 0; mute/unmute at 0 jumps
                                // to maxVolume.
                                if (command == PlaylistRepository.SERVER_ACTION_VOLUME_UP && (currentVolume + increments > maxVolume)) {
                                    // Don't exceed the maximum volume
                                    currentVolume = maxVolume
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_UP) {
                                    // (double) volume up actions are just calculated here, changes sent to server from command
                                    currentVolume += increments
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_DOWN && (currentVolume - increments < 0)) {
                                    // Don't go below minimum volume
                                    currentVolume = 0
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_DOWN) {
                                    // (double) volume down actions are just calculated here, changes sent to server from command
                                    currentVolume -= increments
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE && currentVolume == 0) {
                                    // unmuting
                                    currentVolume = maxVolume
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE) {
                                    // muting
                                    currentVolume = -currentVolume
                                } else {
                                    // Any other command is dropped and nothing is sent.
                                    command = null
                                }
                            } else {
                                // While muted, volume up restores the stored level and is sent as
                                // mute/unmute rather than volume up; volume down falls to the else
                                // branch and sends nothing.
                                if (command == PlaylistRepository.SERVER_ACTION_VOLUME_UP) {
                                    // unmuting
                                    currentVolume = -currentVolume
                                    command = PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE
                                } else if (command == PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE) {
                                    // unmuting
                                    currentVolume = -currentVolume
                                } else {
                                    command = null
                                }
                            }

                            // The command is taken and cleared here, on the main thread, so a
                            // press that follows while the request is in flight starts anew.
                            if (command != null) {
                                val sentCommand = command!!
                                command = null  // clear out last command
                                this@ControlsService.lifecycleScope.launch(Dispatchers.IO) {
                                    // Mute toggles are sent with delayStatus 1000 and up or down
                                    // with 100.
                                    val mute = (sentCommand == PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE)
                                    playlistRepo.sendPlaylistAction(sentCommand, delayStatus = if (mute) 1000 else 100)
                                }
                            }
                        } else if (direction > 0 && (command == PlaylistRepository.SERVER_ACTION_VOLUME_DOWN)) {
                            // first (down) volume up action received after one or more previous (down) volume down actions
                            command = PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE
                        } else if (direction > 0 && (command == null)) {
                            // first (single) volume up action received
                            command = PlaylistRepository.SERVER_ACTION_VOLUME_UP
                        } else if (direction < 0 && (command == PlaylistRepository.SERVER_ACTION_VOLUME_UP)) {
                            // first (up) volume down action received after one or more previous (up) volume up actions
                            command = PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE
                        } else if (direction < 0 && (command == null)) {
                            // first (single) volume down action received
                            command = PlaylistRepository.SERVER_ACTION_VOLUME_DOWN
                        }
                    }
                }
                // Remote playback routes the volume keys to volumeProvider instead of a local
                // audio stream; setActive lets the session receive media buttons.
                setPlaybackToRemote(volumeProvider)
                setActive(true)
            }
        }

        // On each non-null playlist update the provider takes the server's mixerVolume, replacing
        // any local prediction including a negative muted value; the notification is rebuilt and
        // the polling cycle restarted.
        playlistRepo.currentPlaylistInfo.observe(this) {
            if (it != null) {
                it.data?.let { data -> volumeProvider?.currentVolume = data.mixerVolume }
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, ControlsService::class.java)
                )
                scheduleNextStatusCheck("currentPlaylistInfo.observe (CS)")
            }
        }
    }

    /**
     * Cancels the queued check, unregisters the receivers that onStartCommand registered, then
     * releases the session.
     */
    override fun onDestroy() {
        super.onDestroy()

        updateTrackDetailsHandler.removeCallbacksAndMessages(null)
        environmentStatus.unregisterReceivers(applicationContext, true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaSession?.release()
    }

    /**
     * from only labels the call passed to getNextCheckDelay. The delay is in seconds and becomes
     * milliseconds, e.g. 2.5 gives 2500. Any queued check is removed first, so one call replaces
     * the earlier schedule. Posting needs runStatusChecks true and playlist data present;
     * otherwise the loop stops until an observer calls again. Each posted check fetches status on
     * IO and then calls this method, which keeps the loop going.
     */
    fun scheduleNextStatusCheck(from: String) {
        val delay = playlistRepo.getNextCheckDelay("Service (${from})")
        // Clear out any pending updates
        updateTrackDetailsHandler.removeCallbacksAndMessages(null)

        if (environmentStatus.runStatusChecks.value == true && playlistRepo.currentPlaylistInfo.value?.data != null) {
            updateTrackDetailsHandler.postDelayed(
                {
                    this.lifecycleScope.launch(Dispatchers.IO) {
                        playlistRepo.getPlaylistStatus("scheduleNextStatusCheck (CS)")
                        withContext(Dispatchers.IO) {
                            scheduleNextStatusCheck("after sendHTTPCommand()")
                        }
                    }
                }, (delay * 1000).roundToLong()
            )
        }
    }

    /**
     * Runs on every startForegroundService call from the observers and from onBitmap, rebuilding
     * everything from current repository values and registering the receivers again each time.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        environmentStatus.registerReceivers(applicationContext, true)

        // Tapping the notification body opens MainActivity.
        val openMainActivityPendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession?.apply {
                // Duration goes from seconds to milliseconds, e.g. 215.3 gives 215300, and is 0
                // whenever the connection is not known to be up.
                setMetadata(
                    MediaMetadataCompat.fromMediaMetadata(
                        MediaMetadata.Builder().putLong(
                            MediaMetadata.METADATA_KEY_DURATION,
                            ((if (environmentStatus.isConnected.value ==
                                true) {
                                    playlistRepo.currentTrackInfo.value?.duration ?: 0.0
                                } else {
                                    0.0
                                }) * 1000).toLong()
                        ).build()
                    )
                )
                // Position goes from seconds to milliseconds with rounding; speed 1.0 lets the
                // system move the progress on between updates. Seeking is offered only when the
                // server allows it and the connection is up, otherwise only play/pause.
                setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setState(
                            if (playlistRepo.isPlaying())
                                PlaybackStateCompat.STATE_PLAYING
                            else
                                PlaybackStateCompat.STATE_PAUSED,
                            ((playlistRepo.currentPlaylistInfo.value?.data?.time ?: 0.0) * 1000).roundToLong(),
                            1.0f
                        )
                        .setActions(
                            if (playlistRepo.currentPlaylistInfo.value?.data?.canSeek == true && environmentStatus.isConnected.value ==
                                true)
                                PlaybackStateCompat.ACTION_SEEK_TO
                            else
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        )
                        .build()
                )
            }
        }
        // The notification keeps id 1, so each call replaces the earlier one. Any exception thrown
        // while building or posting is caught, and the method still returns START_NOT_STICKY. The
        // small icon is wifi-off only when isConnected is exactly false, then pause while playing,
        // play while powered, else power. The request codes 1 to 4 keep the four PendingIntents
        // apart, because their Intents differ only in extras, which Intent matching ignores. The
        // compact view shows actions 1 to 3 (previous, play/pause, next) and leaves out Remove.
        try {
            startForeground(
                1, NotificationCompat.Builder(this, getString(R.string.nowplaying_notification_channel_id))
                    .setContentIntent(openMainActivityPendingIntent)
                    .setContentTitle(
                        playlistRepo.currentTrackInfo.value?.artist
                            ?: getString(R.string.artist)
                    )
                    .setContentText(
                        playlistRepo.currentTrackInfo.value?.title
                            ?: getString(R.string.title)
                    )
                    .setColorized(true)
                    .setNotificationSilent()
                    .setContentInfo(application.applicationInfo.loadLabel(application.packageManager))
                    .setSubText(
                        playlistRepo.currentPlaylistInfo.value?.data?.playerName
                            ?: PlaylistRepository.defaultPlayerName
                    )
                    .setSmallIcon(
                        if (environmentStatus.isConnected.value ==
                            false
                        ) R.drawable.ic_round_wifi_off_24
                        else if (playlistRepo.isPlaying())
                            android.R.drawable.ic_media_pause
                        else if (playlistRepo.isPowered())
                            android.R.drawable.ic_media_play
                        else
                            android.R.drawable.ic_lock_power_off
                    )
                    .setLargeIcon(largeIconBitmap.fetchBitmap(this, environmentStatus.isConnected.value!!))
                    .addAction(
                        R.drawable.ic_round_close_24,
                        "Remove",
                        PendingIntent.getBroadcast(
                            applicationContext,
                            1,
                            Intent(
                                applicationContext,
                                ControlsReceiver::class.java
                            ).putExtra("service", "remove"),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .addAction(
                        R.drawable.ic_round_skip_previous,
                        "Previous",
                        PendingIntent.getBroadcast(
                            applicationContext,
                            2,
                            Intent(
                                applicationContext,
                                ControlsReceiver::class.java
                            ).putExtra("action", PlaylistRepository.SERVER_ACTION_PREVIOUS_TRACK),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .addAction(
                        if (playlistRepo.isPlaying())
                            R.drawable.ic_round_pause_presentation_24
                        else if (playlistRepo.isPowered())
                            R.drawable.ic_round_play_circle_outline_24
                        else
                            R.drawable.ic_round_power_settings_new_24,
                        "Play/Pause",
                        PendingIntent.getBroadcast(
                            applicationContext,
                            3,
                            Intent(applicationContext, ControlsReceiver::class.java).putExtra(
                                "action",
                                PlaylistRepository.SERVER_ACTION_PLAY_PAUSE
                            ),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .addAction(
                        R.drawable.ic_round_skip_next_24,
                        "Next",
                        PendingIntent.getBroadcast(
                            applicationContext,
                            4,
                            Intent(
                                applicationContext,
                                ControlsReceiver::class.java
                            ).putExtra("action", PlaylistRepository.SERVER_ACTION_NEXT_TRACK),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .setStyle(
                        MediaStyle()
                            .setShowActionsInCompactView(1, 2, 3)
                            .setMediaSession(mediaSession?.sessionToken)
                    )
                    .build()
            )
        } catch (e: Exception) {
        }

        return START_NOT_STICKY
    }

    /**
     * fetchBitmap always returns an icon at once. When art has to be loaded, it returns the
     * loading image and starts a Glide request; when the request completes, onBitmap caches the
     * result and restarts the service, and the next fetchBitmap with the same URL returns the
     * cached bitmap.
     */
    class LargeIconBitmap(val glide: RequestManager, private val playlistRepo: PlaylistRepository) {
        var currentIconUrl: String? = null
        var currentBitmap: Bitmap? = null
        fun fetchBitmap(context: Context, isConnected: Boolean): Bitmap? {
            // Built from the current server's ip and HTTP port.
            val serverUrl = "http://${playlistRepo.currentServer.data?.ip}:${playlistRepo.currentServer.data?.httpPort}"
            // The track's artUrl is preferred; failing that, "/cover.jpg" is appended to art, and
            // getArtUrl combines the result with serverUrl.
            val url = TrackInfo.getArtUrl(serverUrl, playlistRepo.currentTrackInfo.value?.artUrl ?: playlistRepo.currentTrackInfo.value?.art?.let { it + "/cover.jpg" })
            return when {
                // Disconnected and toUpdate both give fixed images and leave the cache and
                // currentIconUrl untouched.
                !isConnected -> BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.wifi_off_24px
                )
                playlistRepo.currentTrackInfo.value?.toUpdate == true -> BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.loading
                )
                // A missing cache or a changed URL starts a fresh load; the URL is recorded and
                // the old bitmap dropped before the request starts.
                currentBitmap == null || url != currentIconUrl -> {
                    currentIconUrl = url
                    currentBitmap = null
                    glide.asBitmap()
                        .load(
                            (if (url != null) GlideUrl(url, LazyHeaders.Builder().let {
                                // The Authorization header is added only when the server has
                                // authorization set; with a null URL the cover_missing resource is
                                // loaded instead.
                                playlistRepo.currentServer.data?.authorization?.let { auth ->
                                    it.addHeader(
                                        "Authorization",
                                        auth
                                    )
                                }
                                it.build()
                            }) else null) ?: R.drawable.cover_missing
                        )
                        .placeholder(R.drawable.loading)
                        .fallback(R.drawable.loading)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // Hands the finished bitmap to onBitmap, which caches it and
                                // triggers a notification rebuild.
                                onBitmap(context, resource)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                                BitmapFactory.decodeResource(
                                    context.resources,
                                    R.drawable.cover_missing
                                )
                            }
                        })
                    // Returned at once while the Glide request runs.
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.loading
                    )
                }
                // do not update, just resend the current album shot content
                else -> currentBitmap
            }
        }

        /**
         * A null bitmap is ignored; otherwise the bitmap is cached and starting the service runs
         * onStartCommand, which picks the cache up through fetchBitmap.
         */
        private fun onBitmap(context: Context, bitmap: Bitmap?) {
            bitmap?.run {
                currentBitmap = this
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, ControlsService::class.java)
                )
            }
        }
    }

}
