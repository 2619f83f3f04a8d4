/*
 * Hosts the main screen: it places a PlaylistFragment in the container, shares a PlaylistViewModel
 * with it, and turns that model's LiveData into the toolbar title, the repeat, shuffle and mute
 * menu icons, and a timed volume popup. User input flows the other way: menu items, hardware or
 * keyboard keys, and the popup's buttons and seek bar call sendPlaylistAction or the server and
 * player loaders on the model. Some of these edit mixerVolume locally first, so the icons change
 * before the server answers. A negative mixerVolume is read everywhere as muted, and muting
 * negates it. The servers and players submenus are rebuilt from the model each time they open, and
 * the login dialog reports back through sendButton and cancelButton.
 */
package com.midenia.xsqueezeit.ui.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.SeekBar

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider

import com.midenia.xsqueezeit.PlaylistRepository
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.Status
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.ui.settings.SettingsActivity
import com.midenia.xsqueezeit.ui.settings.SettingsFragment

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

/**
 * Receives the login dialog's results through LoginDialog.LoginDialogListener, handled by
 * sendButton and cancelButton at the end of the class.
 */
@AndroidEntryPoint(BaseActivity::class)
class MainActivity : Hilt_MainActivity(), LoginDialog.LoginDialogListener {

    /**
     * Obtained in onCreate from a ViewModelProvider scoped to this activity, so it survives
     * configuration changes; nearly every other member reads it, so nothing may touch it before
     * onCreate assigns it.
     */
    lateinit var playlistViewModel: PlaylistViewModel
    /**
     * Captured from the menu item each time menu_servers is selected; the click listeners of its
     * server entries read it back to move the check mark.
     */
    var serversMenu: Menu? = null
    /**
     * Captured and cleared each time menu_players is selected, then filled again from the model.
     */
    var playersMenu: SubMenu? = null
    /**
     * Built once in onCreate. popVolume shows it. It is dismissed after five idle seconds, on
     * pause, or when the connection drops.
     */
    var volumeWindow: PopupWindow? = null
    /**
     * Created in onResume on the main looper and used only to post the popup's five-second
     * dismiss; until the first onResume it is null and those posts are skipped.
     */
    private var volumePopupHandler: Handler? = null
    /**
     * Assigned in onCreateOptionsMenu; while these items are null, updateControlIcons leaves them
     * alone.
     */
    var repeatButton: MenuItem? = null
    var muteButton: MenuItem? = null
    var shuffleButton: MenuItem? = null
    /**
     * Key state for the up/down chord: upPressed and downPressed are true between a key's
     * ACTION_DOWN and ACTION_UP, and doublePress records whether the other key was held, which
     * keyEventHandling uses to tell a mute chord from a single volume step.
     */
    private var upPressed = false
    private var downPressed = false
    private var doublePress = false

    /**
     * Read for the keep-screen-on switch, the fallback server address and web port, and the last
     * player id.
     */
    @Inject
    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and replacing it again would discard its state. commitNow attaches it
        // before onCreate continues.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    supportFragmentManager.fragmentFactory.instantiate(
                        PlaylistFragment::class.java.classLoader!!, PlaylistFragment::class.java.name
                    )
                )
                .commitNow()
        }
        setSupportActionBar(binding.toolbar)

        playlistViewModel = ViewModelProvider(this)[PlaylistViewModel::class.java]

        //create notification channel if not
        createNotificationChannels()

        //handler for UI updates
        playlistViewModel.updateTrackDetailsHandler = Handler(Looper.getMainLooper())

        // The handler is assigned before the observers attach, since the status-check observer
        // calls removeCallbacksAndMessages on it and would skip that call while it was still null.
        setObservers()

        //register environment receivers
        playlistViewModel.environmentStatus.registerReceivers(applicationContext)



        //Build volume windows
        val volumeLayout: View? = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.volume_popup,
            null
        )
        // The layout was inflated with no parent, so the popup's size comes from these
        // WRAP_CONTENT values rather than from the layout's root.
        volumeWindow = PopupWindow(volumeLayout, WRAP_CONTENT, WRAP_CONTENT)
        volumeWindow?.let { window ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0f
            }
            window.isTouchable = true
            window.isOutsideTouchable = true
            // Focusable plus outside-touchable lets a tap outside close the popup and lets its
            // content take key focus, so volume keys reach the key listener below while it is
            // shown.
            window.isFocusable = true

            window.contentView.isFocusableInTouchMode = true
            // While the popup has focus, key events arrive here rather than at the activity's
            // dispatchKeyEvent; each key restarts the five-second dismiss timer and then runs the
            // same keyEventHandling, whose result tells the view whether the key was consumed.
            window.contentView.setOnKeyListener { _, _, event ->
                volumePopupHandler?.removeCallbacksAndMessages(null)
                volumePopupHandler?.postDelayed({ window.dismiss() }, 5000)
                keyEventHandling(event)
            }

            // The volume-down button acts as a mute toggle: it negates the local mixerVolume (40
            // becomes -40, -40 becomes 40, null becomes 0), sends the mute command, swaps its own
            // icon by the new sign and refreshes the menu icons without waiting for the server.
            window.contentView.findViewById<ImageButton>(R.id.volume_down).setOnClickListener{
                playlistViewModel.playlistInfo.value?.data?.mixerVolume =  (playlistViewModel.playlistInfo.value?.data?.mixerVolume ?: 0) * -1
                playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE, null, 1000)
                val volume = playlistViewModel.playlistInfo.value?.data?.mixerVolume ?: 0
                if(volume < 0) {
                    it.setBackgroundResource(R.drawable.ic_round_volume_mute_24)
                } else {
                    it.setBackgroundResource(R.drawable.ic_round_volume_down_24)
                }
                volumePopupHandler?.removeCallbacksAndMessages(null)
                volumePopupHandler?.postDelayed({ window.dismiss() }, 5000)
                updateControlIcons()
            }
            window.contentView.findViewById<ImageButton>(R.id.volume_up).setOnClickListener{
                // Sends a volume set with the value "100" and restarts the dismiss timer.
                playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_SET, "100")
                volumePopupHandler?.removeCallbacksAndMessages(null)
                volumePopupHandler?.postDelayed({ window.dismiss() }, 5000)
            }
        }
        volumeLayout?.findViewById<SeekBar>(R.id.volume_bar)?.let {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // True only between onStartTrackingTouch and onStopTrackingTouch, so programmatic
                // setProgress calls from popVolume and updateControlIcons do not echo a volume
                // command back to the server; only user drags send one.
                var manualChange = false
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    if (manualChange) {
                        // Each progress change reported during a drag writes the local volume and
                        // sends one set command, so a drag produces a command per reported step.
                        playlistViewModel.playlistInfo.value?.data?.mixerVolume = seek.progress
                        playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_SET, seek.progress.toString(), -1)
                    }
                }

                override fun onStartTrackingTouch(seek: SeekBar) {
                    // Cancels the pending dismiss so the popup stays open for the whole drag.
                    volumePopupHandler?.removeCallbacksAndMessages(null)
                    manualChange = true
                }

                override fun onStopTrackingTouch(seek: SeekBar) {
                    // Restarts the five-second dismiss and calls getCurrentPlaylistStatus with the
                    // label onStopTrackingTouch once the drag ends.
                    volumePopupHandler?.postDelayed({ volumeWindow?.dismiss() }, 5000)
                    manualChange = false
                    playlistViewModel.getCurrentPlaylistStatus("onStopTrackingTouch")
                }
            })
        }
    }

    /**
     * All observers are bound to this activity's lifecycle, so they fire only while it is at least
     * started and are removed when it is destroyed.
     */
    private fun setObservers() {
        //server observer
        playlistViewModel.currentServer.observe(this) { resource ->
            if (resource != null) {
                when (resource.status) {
                    // On success the title is the server name, or its IP when the name is null;
                    // error and loading both fall back to the app name.
                    Status.SUCCESS -> supportActionBar?.title = resource.data?.name ?: resource.data?.ip
                    Status.ERROR -> supportActionBar?.title = "XSqueezeIt"
                    Status.LOADING -> supportActionBar?.title = "XSqueezeIt"
                }
            }
        }

        //player observer
        playlistViewModel.currentPlayer.observe(this) { resource ->
            if(resource.content != null) {
                // A selected player's name, or its id, replaces the server title; without a player
                // the title falls back to server name, then IP, then the app name, so whichever of
                // these two observers fires last decides the title.
                supportActionBar?.title = resource.content.name ?: resource.content.playerId
            } else {
                supportActionBar?.title =
                    playlistViewModel.currentServer.value?.data?.name ?: playlistViewModel.currentServer.value?.data?.ip ?: "XSqueezeIt"
            }
        }

        playlistViewModel.playlistInfo.observe(this) {
            updateControlIcons()
        }

        // Registers the environment receivers again when the service reports it is not running; a
        // null value does not count as not running.
        playlistViewModel.isServiceRunning().observe(this) { isRunning ->
            if (isRunning == false) {
                playlistViewModel.environmentStatus.registerReceivers(applicationContext)
            }
        }

        //status checks periodic
        playlistViewModel.runStatusChecks().observe(this) {
            // Schedules the next status check only when checks are on and the service is not
            // running; any other case, including null or false, clears pending callbacks on
            // updateTrackDetailsHandler. The non-null assertion is evaluated only when the value
            // is true.
            when {
                it == true && !playlistViewModel.isServiceRunning().value!! ->
                    playlistViewModel.scheduleNextStatusCheck("isServiceRunning.observe (MA)")
                else -> playlistViewModel.updateTrackDetailsHandler?.removeCallbacksAndMessages(null)
            }
        }

        playlistViewModel.isConnected().observe(this) { isConnected ->
            when {
                // Losing the connection closes the volume popup; true or null leave it alone.
                isConnected == false -> volumeWindow?.dismiss()
            }
        }
    }

    /**
     * Creates two low-importance channels with lights, vibration, sound and badge turned off;
     * below API 26 channels do not exist and the method does nothing.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nowPlayingChannel = NotificationChannel(
                getString(R.string.nowplaying_notification_channel_id),
                getString(R.string.nowplaying_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW).apply {

                enableLights(false)
                lightColor = Color.RED
                enableVibration(false)
                description = getString(R.string.nowplaying_notification_channel_name)
                setSound(null, null)
                setShowBadge(false)
            }
            val downloadChannel = NotificationChannel(
                getString(R.string.download_notification_channel_id),
                getString(R.string.download_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW).apply {
                enableLights(false)
                lightColor = Color.RED
                enableVibration(false)
                description = getString(R.string.download_notification_channel_name)
                setSound(null, null)
                setShowBadge(false)
            }

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(nowPlayingChannel)
            notificationManager.createNotificationChannel(downloadChannel)
        }

    }

    /**
     * Public so it can be reapplied; onResume calls it, so a change made in the settings screen
     * takes effect on return. The flag stays off when the preference is absent.
     */
    fun setKeepScreenOn() {
        if (preferences.getBoolean(SettingsFragment.KEY_PREF_KEEP_SCREEN_ON, false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onDestroy() {
        // The view model outlives the activity, so the main-thread handler this activity put on it
        // is cleared and dropped before the activity goes away.
        playlistViewModel.updateTrackDetailsHandler?.removeCallbacksAndMessages(null)
        playlistViewModel.updateTrackDetailsHandler = null
        // Receivers are unregistered only when the service is not running and stay in place while
        // it runs; serviceRunning must hold a value here.
        if(!playlistViewModel.environmentStatus.serviceRunning.value!!) {
            playlistViewModel.environmentStatus.unregisterReceivers(applicationContext)
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // A fresh handler is made on every resume; onPause has already cleared the previous one's
        // callbacks.
        volumePopupHandler = Handler(Looper.getMainLooper())

        setKeepScreenOn()
    }

    override fun onPause() {
        try {
            // Clearing the pending dismiss before closing the popup keeps a stale dismiss from
            // firing later; any exception from dismissing is swallowed so super.onPause still
            // runs.
            volumePopupHandler?.removeCallbacksAndMessages(null)
            volumeWindow?.dismiss()
        } catch (e: Exception) {}
        super.onPause()
    }

    /**
     * Acts only while connected. It loads the bar with the current mixerVolume and gives the popup
     * focus so keys reach its listener. It centres the popup over the container and arms a
     * five-second dismiss that replaces any earlier one. If the popup is already showing,
     * showAtLocation returns early, so only the bar and the timer are refreshed.
     */
    private fun popVolume() {
        if(playlistViewModel.isConnected().value == true) {
            playlistViewModel.playlistInfo.value?.data?.let { data ->
                volumeWindow?.contentView?.findViewById<SeekBar>(R.id.volume_bar)
                    ?.setProgress(data.mixerVolume)
            }
            volumeWindow?.isFocusable = true
            volumeWindow?.contentView?.requestFocus()
            volumeWindow?.showAtLocation(findViewById<CoordinatorLayout>(R.id.container), Gravity.CENTER, 0, 0)
            volumePopupHandler?.removeCallbacksAndMessages(null)
            volumePopupHandler?.postDelayed({ volumeWindow?.dismiss() }, 5000)
        }
    }

    /**
     * Every key event for the activity goes through keyEventHandling; keys it does not handle go
     * back to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return keyEventHandling(event)
    }

    /**
     * Keys act on ACTION_UP; ACTION_DOWN, auto-repeats included, only records which key is held,
     * and handled events return true so the system does not also change device volume. Chord
     * trace: Up down sets upPressed; Down down sets downPressed and doublePress; Down up toggles
     * mute, clears downPressed and keeps doublePress true; Up up then sees doublePress without
     * downPressed, so it only shows the popup rather than stepping the volume, and all three flags
     * end false. A lone Up press steps the volume up and shows the popup.
     */
    private fun keyEventHandling(event: KeyEvent): Boolean {
        val action: Int = event.action
        val keyCode: Int = event.keyCode
        when (keyCode) {
            // Volume up, d-pad up, plus and equals all count as the up key.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_EQUALS ->
                when (action) {
                    KeyEvent.ACTION_DOWN -> {
                        upPressed = true
                        doublePress = downPressed
                    }
                    KeyEvent.ACTION_UP -> {
                        if (doublePress) {
                            if (downPressed) {
                                // Same mute toggle as the popup button: the local volume is
                                // negated and the icons update before the server replies.
                                playlistViewModel.playlistInfo.value?.data?.mixerVolume = playlistViewModel.playlistInfo.value?.data?.mixerVolume?.times(-1) ?: 0
                                playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE, null, 1000)
                                updateControlIcons()
                            } else {
                                popVolume()
                            }
                        } else {
                            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_UP)
                            popVolume()
                        }
                        upPressed = false
                        doublePress = downPressed
                    }
                }
            // Volume down, d-pad down and minus count as the down key; this branch mirrors the up
            // key with the roles swapped.
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MINUS ->
                when (action) {
                    KeyEvent.ACTION_DOWN -> {
                        downPressed = true
                        doublePress = upPressed
                    }
                    KeyEvent.ACTION_UP -> {
                        if (doublePress) {
                            // both up and down pressed simultaneously
                            if (upPressed) {
                                playlistViewModel.playlistInfo.value?.data?.mixerVolume = playlistViewModel.playlistInfo.value?.data?.mixerVolume?.times(-1) ?: 0
                                playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE, null, 1000)
                                updateControlIcons()
                            } else {
                                popVolume()
                            }
                        } else {
                            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_DOWN)
                            popVolume()
                        }
                        downPressed = false
                        doublePress = upPressed
                    }
                }
            // Space toggles play/pause on release; its ACTION_DOWN is still consumed.
            KeyEvent.KEYCODE_SPACE ->
                if (action == KeyEvent.ACTION_UP) {
                    playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_PLAY_PAUSE)
                }
            else ->
                return super.dispatchKeyEvent(event)
        }
        // Returned for every key matched above, on every action, including events that changed
        // nothing.
        return true
    }
    /**
     * Syncs the repeat, shuffle and mute menu items and the popup's bar and volume-down icon with
     * playlistInfo. The menu parts go through runOnUiThread, which runs at once when already on
     * the main thread, and each part is skipped while its item is null, that is, before
     * onCreateOptionsMenu.
     */
    private fun updateControlIcons() {
        //repeat button
        if(repeatButton != null) {
            runOnUiThread {
                val colorHighlight: Int =
                    ContextCompat.getColor(
                        this@MainActivity.applicationContext,
                        R.color.colorHighlight
                    )
                // Mode 1 shows the repeat-one icon and mode 2 the plain repeat icon, both tinted
                // with colorHighlight; any other value, null included, shows the plain icon in
                // white.
                val repeatMode = playlistViewModel.playlistInfo.value?.data?.playlistRepeat
                when (repeatMode) {
                    1 -> {
                        repeatButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_repeat_one_24
                            )
                        )
                        // A missing icon ends only this runOnUiThread block; the shuffle and mute
                        // blocks still run.
                        val icon: Drawable = repeatButton?.icon ?: return@runOnUiThread
                        DrawableCompat.setTint(icon, colorHighlight)
                        // Below API 21 the colour is also applied as a SRC_IN filter on a mutated
                        // drawable, so it does not spread to other uses of the same resource, and
                        // the icon is redrawn.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            icon.mutate().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN)
                            icon.invalidateSelf()
                        }
                    }
                    2 -> {
                        repeatButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_repeat_24
                            )
                        )
                        val icon: Drawable = repeatButton?.icon ?: return@runOnUiThread
                        DrawableCompat.setTint(icon, colorHighlight)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            icon.mutate().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN)
                            icon.invalidateSelf()
                        }
                    }
                    else -> {
                        repeatButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_repeat_24
                            )
                        )
                        val icon: Drawable = repeatButton?.icon ?: return@runOnUiThread
                        DrawableCompat.setTint(icon, Color.WHITE)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                            icon.invalidateSelf()
                        }
                    }
                }
            }
        }
        //shuffle button
        if(shuffleButton != null) {
            runOnUiThread {
                val colorHighlight: Int =
                    ContextCompat.getColor(
                        this@MainActivity.applicationContext,
                        R.color.colorHighlight
                    )
                // Modes 1 and 2 pick different icons in the highlight colour, and any other value
                // shows the plain icon in white; each case also sets its own title from three
                // string resources.
                val shuffleMode = playlistViewModel.playlistInfo.value?.data?.playlistShuffle
                when (shuffleMode) {
                    1 -> {
                        shuffleButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_shuffle_24
                            )
                        )
                        shuffleButton?.icon?.let { icon ->
                            DrawableCompat.setTint(icon, colorHighlight)
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                icon.mutate().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN)
                                icon.invalidateSelf()
                            }
                        }

                        shuffleButton?.title = getString(R.string.shuffleByAlbum)
                    }
                    2 -> {
                        shuffleButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_shuffle_album
                            )
                        )
                        shuffleButton?.icon?.let { icon ->
                            DrawableCompat.setTint(icon, colorHighlight)
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                icon.mutate().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN)
                                icon.invalidateSelf()
                            }
                        }

                        shuffleButton?.title = getString(R.string.noShuffle)
                    }
                    else -> {
                        shuffleButton?.setIcon(
                            ContextCompat.getDrawable(
                                this@MainActivity.applicationContext,
                                R.drawable.ic_round_shuffle_24
                            )
                        )
                        shuffleButton?.icon?.let { icon ->
                            DrawableCompat.setTint(icon, Color.WHITE)
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                                icon.invalidateSelf()
                            }
                        }

                        shuffleButton?.title = getString(R.string.defaultShuffleMenu)
                    }
                }
            }
        }
        if(muteButton != null) {
            runOnUiThread {
                val colorHighlight: Int =
                    ContextCompat.getColor(
                        this@MainActivity.applicationContext,
                        R.color.colorHighlight
                    )
                // A negative mixerVolume, the muted state, highlights the mute icon and switches
                // its title to unMuteMenu; zero, positive or null shows it white with the default
                // title.
                val mixerVolume = playlistViewModel.playlistInfo.value?.data?.mixerVolume
                if ((mixerVolume ?: 0) < 0) {
                    muteButton?.icon?.let { icon ->
                        DrawableCompat.setTint(icon, colorHighlight)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            icon.mutate().setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN)
                            icon.invalidateSelf()
                        }
                    }

                    muteButton?.title = getString(R.string.unMuteMenu)
                } else {
                    muteButton?.icon?.let { icon ->
                        DrawableCompat.setTint(icon, Color.WHITE)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                            icon.invalidateSelf()
                        }
                    }

                    muteButton?.title = getString(R.string.defaultMuteMenu)
                }
            }
        }
        // The bar receives the raw volume, so a negative value sits at the bar's minimum, and the
        // volume-down button shows the mute icon for as long as the volume is negative.
        val volume = playlistViewModel.playlistInfo.value?.data?.mixerVolume  ?: 0
        volumeWindow?.contentView?.findViewById<SeekBar>(R.id.volume_bar)?.setProgress(volume)

        if (volume < 0) {
            volumeWindow?.contentView?.findViewById<ImageButton>(R.id.volume_down)?.setBackgroundResource(R.drawable.ic_round_volume_mute_24)
        } else {
            volumeWindow?.contentView?.findViewById<ImageButton>(R.id.volume_down)?.setBackgroundResource(R.drawable.ic_round_volume_down_24)
        }
    }
    /**
     * Back pops the fragment back stack first and reaches the activity only when the stack is
     * empty; with one entry, the first press pops it and the second finishes the activity.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // The items are stored before updateControlIcons runs so it can style them at once;
        // updates that arrived before the menu existed had skipped them.
        repeatButton = menu.findItem(R.id.action_repeat)
        shuffleButton = menu.findItem(R.id.action_shuffle)
        muteButton = menu.findItem(R.id.action_mute_unmute)
        updateControlIcons()
        return true
    }

    /**
     * Most actions require isConnected to be true; when it is false or null, those items fall
     * through to super.onOptionsItemSelected. Settings and the two submenu entries work
     * regardless.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        if (playlistViewModel.isConnected().value == true && id == R.id.servers_rescan) {
            // Server rescan forgets the stored servers and starts a fresh scan.
            playlistViewModel.clearStoredServers()
            playlistViewModel.startSqueezeScan(this)
            return true

        } else if(playlistViewModel.isConnected().value == true && id == R.id.players_rescan) {
            // Player rescan forgets the stored players, then reloads the current server if it
            // loaded successfully and otherwise runs a full scan.
            playlistViewModel.clearStoredPlayers()
            if(playlistViewModel.currentServer.value?.status == Status.SUCCESS) playlistViewModel.loadSingleServer()
            else playlistViewModel.startSqueezeScan(this)
            return true

        } else if (id == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true

        } else if (playlistViewModel.isConnected().value == true && id == R.id.action_web) {
            // The web address uses the current server's serverUrl, or else the stored IP and web
            // port with "localhost" and "9000" as defaults, and appends the current player id or
            // the stored one. If no activity resolves the VIEW intent, the item is disabled; both
            // paths return false.
            val url = "http://" + (playlistViewModel.currentServer.value?.data?.serverUrl ?: (preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost") + ":" + preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000"))) + "/?player=" + (playlistViewModel.currentPlayer.value?.content?.playerId ?: preferences.getString(PlaylistViewModel.CURRENT_PLAYER, ""))
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                if (url != "http://:9000/?player=") {
                    startActivity(intent)
                }
            } else {
                item.setEnabled(false)
            }
            return false

        } else if (playlistViewModel.isConnected().value == true && id == R.id.action_web_settings) {
            // Same address scheme as the web item, pointing at /settings/index.html.
            val url = "http://" + (playlistViewModel.currentServer.value?.data?.serverUrl ?: (preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost") + ":" + preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000"))) + "/settings/index.html?player=" + (playlistViewModel.currentPlayer.value?.content?.playerId ?: preferences.getString(PlaylistViewModel.CURRENT_PLAYER, ""))
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (intent.resolveActivity(packageManager) != null) {
                if (url != "http://:9000/settings/index.html?player=") {
                    startActivity(intent)
                }
            } else {
                item.setEnabled(false)
            }
            return false

        } else if (playlistViewModel.isConnected().value == true && id == R.id.action_volume) {
            popVolume()
            return true

        } else if(playlistViewModel.isConnected().value == true && id == R.id.action_shuffle) {
            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_SHUFFLE, null, -1, true)
            playlistViewModel.firstVisibleItem = null
            return true

        } else if(playlistViewModel.isConnected().value == true && id == R.id.action_repeat) {
            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_REPEAT)
            return true

        } else if (playlistViewModel.isConnected().value == true && id == R.id.action_mute_unmute) {
            // Same local negate-then-send mute toggle as the popup button and the key chord.
            playlistViewModel.playlistInfo.value?.data?.mixerVolume = playlistViewModel.playlistInfo.value?.data?.mixerVolume?.times(
                -1
            ) ?: 0
            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_VOLUME_MUTE_UNMUTE, null, 1000)
            updateControlIcons()
            return true

        } else if (playlistViewModel.isConnected().value == true && id == R.id.action_on_off) {
            playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_ON_OFF)
            return true

        } else if (id == R.id.menu_servers) {
            // Rebuilt on each open: a rescan entry at order 0, then one checkable entry per stored
            // server, with ids and order counting from 1, titled by name or ip:httpPort.
            serversMenu = item.subMenu
            if (serversMenu != null) {
                if (serversMenu!!.size() > 0) {
                    serversMenu!!.clear()
                }
                serversMenu!!.add(0, R.id.servers_rescan, 0, getString(R.string.rescan)).setEnabled(playlistViewModel.isConnected().value!!).setCheckable(false).setVisible(true)
                var itemId = 1
                // The selected server is found by comparing this address with the storedServers
                // keys; with no server data and no stored IP, the fallback reads "null:9000",
                // because string concatenation renders null as "null".
                val serverUrl = playlistViewModel.currentServer.value?.data?.serverUrl ?: preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, null) + ":" + preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000")
                var itemFound = false
                for (entry in playlistViewModel.storedServers.entries) {
                    // Clicking an entry loads that server and leaves the check on that entry
                    // alone; returning true consumes the click.
                    val item: MenuItem = serversMenu!!.add(R.id.servers_group, itemId, itemId, entry.value.name ?: entry.value.ip + ":" + entry.value.httpPort).setOnMenuItemClickListener { item ->
                        playlistViewModel.loadSingleServer(entry.value)
                        for (child in serversMenu!!.children) {
                            child.isChecked = child.itemId == item.itemId
                        }
                        true
                    }
                    // Entries are enabled only while connected, and isConnected must hold a value
                    // here.
                    item.setEnabled(playlistViewModel.isConnected().value!!).setCheckable(true).isChecked = (serverUrl == entry.key)
                    itemId++
                    if(serverUrl == entry.key) itemFound = true
                }
                // If no entry matched, the first server entry (index 1, after rescan) is checked;
                // for example, stored servers A and B with neither matching give rescan, A
                // checked, then B.
                if(!itemFound && serversMenu!!.size() > 1) serversMenu!!.getItem(1).setChecked(true)
            }
            return true

        } else if (id == R.id.menu_players) {
            // Also rebuilt on each open. Its first entry is a status line: the server_loading text
            // is shown while the server loads and hidden on success, and otherwise the line is
            // shown only if stored servers exist.
            playersMenu = item.subMenu
            playersMenu?.clear()

            when(playlistViewModel.currentServer.value?.status) {
                Status.LOADING -> {
                    playersMenu?.add(0, R.id.players_error, 0, getString(R.string.server_loading))
                        ?.setEnabled(false)
                        ?.setCheckable(false)
                    ?.setVisible(true)
                }
                Status.SUCCESS -> {
                    playersMenu?.add(0, R.id.players_error, 0, getString(R.string.select_server_first))
                        ?.setEnabled(false)
                        ?.setCheckable(false)
                        ?.setVisible(false)
                }
                else -> {
                    playersMenu?.add(0, R.id.players_error, 0, getString(R.string.select_server_first))
                        ?.setEnabled(false)
                        ?.setCheckable(false)
                        ?.setVisible(playlistViewModel.storedServers.isNotEmpty())
                }
            }
            playersMenu?.add(0, R.id.players_rescan, 0, getString(R.string.rescan))
                ?.setEnabled(playlistViewModel.isConnected().value!!)
                ?.setCheckable(false)
                ?.setVisible(true)

            // Player entries come from the stored server keyed by the current serverUrl and are
            // listed only when that server loaded successfully and has players; otherwise a
            // disabled no-player entry appears, visible only on success.
            val currentServer = playlistViewModel.currentServer.value
            val serverUrl = currentServer?.data?.serverUrl
            val storedServer = playlistViewModel.storedServers[serverUrl]
            val hasPlayersInfo = storedServer?.playersInfo?.isNotEmpty() == true

            if (hasPlayersInfo && currentServer?.status == Status.SUCCESS) {
                var itemId = 1
                storedServer?.playersInfo?.forEach { playerInfo ->
                    val currentPlayerId = playlistViewModel.currentPlayer.value?.content?.playerId
                    // Each entry is checked when its id matches the current player; a click, acted
                    // on only while connected, clears the current player, sets this one and moves
                    // the check to it.
                    playersMenu?.add(R.id.players_group, itemId, itemId, playerInfo?.name)
                        ?.setEnabled(playlistViewModel.isConnected().value!!)
                        ?.setCheckable(true)
                        ?.setChecked(playerInfo?.playerId == currentPlayerId)
                        ?.setVisible(true)
                        ?.setOnMenuItemClickListener { item ->
                            if(playlistViewModel.isConnected().value!!) {
                                playlistViewModel.clearCurrentPlayer()
                                playlistViewModel.setCurrentPlayer(playerInfo!!)
                                playersMenu?.children?.forEach { child ->
                                    child.isChecked = (child.itemId == item.itemId)
                                }
                            }
                            true
                        }
                    itemId++
                }
            } else {
                playersMenu?.add(0, 0, 0, getString(R.string.no_player_found))?.setEnabled(false)?.setCheckable(false)?.setVisible(currentServer?.status == Status.SUCCESS)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A null host calls loadSingleServer with null; otherwise the host and port are wrapped in a
     * ServerResult, and the port must then be non-null.
     */
    override fun sendButton(serverHost: String?, serverPort: String?) {
        playlistViewModel.loadSingleServer(
            if(serverHost != null) ServerResult(serverHost, serverPort!!, null, false)
            else null)

    }

    /**
     * Dismissing the login dialog is reported to the model as a login error.
     */
    override fun cancelButton() {
        playlistViewModel.notifyLoginError()
    }
}
