/*
 * Shows the server playlist in a RecyclerView with a now-playing bar, a seek bar and track
 * details, all driven by a PlaylistViewModel shared at activity scope. setObservers links the view
 * model's LiveData to the views: connection and error states pick the message in the error
 * display, playlist data goes to PlaylistAdapter, and each successful playlistInfo starts a
 * main-looper Handler that advances a locally estimated play position once a second. initPlaylist
 * runs on resume and when the connection returns, and decides whether to scan for a server, load
 * the configured one or keep the current one. A long press on a row can download the track through
 * DownloadManager, asking for storage permission first, or copy its details to the clipboard; a
 * broadcast receiver then reports the result. The fragment also starts the ad SDKs once per view
 * model and makes the back key a press-twice-to-exit gesture.
 */
package com.midenia.xsqueezeit.ui.main

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.applovin.sdk.AppLovinSdk
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.midenia.xsqueezeit.ControlsService
import com.midenia.xsqueezeit.PlaylistRepository
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.Resource
import com.midenia.xsqueezeit.Status
import com.midenia.xsqueezeit.databinding.PlaylistFragmentBinding
import com.midenia.xsqueezeit.fastscroll.FastScroller
import com.midenia.xsqueezeit.fastscroll.FastScrollerBuilder
import com.midenia.xsqueezeit.models.PlaylistInfo
import com.midenia.xsqueezeit.models.ServersDetailsResponse
import com.midenia.xsqueezeit.models.TrackInfo
import com.midenia.xsqueezeit.ui.settings.SettingsFragment
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.net.URLDecoder
import javax.inject.Inject
import jp.wasabeef.glide.transformations.ColorFilterTransformation
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.text.Regex

/**
 * Hilt builds the fragment with the shared preferences and the Glide RequestManager. It acts as
 * the adapter's click listener and the banner listener. setObservers must run after the view
 * exists, because it observes with viewLifecycleOwner and touches binding.
 */
@AndroidEntryPoint(Fragment::class)
class PlaylistFragment @Inject constructor(
    private val preferences: SharedPreferences,
    private var glide: RequestManager
) : Hilt_PlaylistFragment(), PlaylistAdapter.OnPlaylistItemClickListeners, MoPubView.BannerAdListener {

    /**
     * Taken from the activity's ViewModelProvider, so other fragments in the same activity share
     * this state and it survives when this fragment is recreated.
     */
    lateinit var playlistViewModel: PlaylistViewModel
    /**
     * Set in onCreateView and cleared in onDestroyView. Code that can run after the view is gone,
     * such as the progress tick, must test this field rather than read binding.
     */
    private var _binding: PlaylistFragmentBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var playlist: RecyclerView
    private lateinit var playlistErrorDisplay: TextView
    private lateinit var fastScroller: FastScroller
    private var popupMenu: PopupMenu? = null
    /**
     * Created again each time playlistInfo reports SUCCESS. Every message it receives goes to
     * onPlaylistInfoTick. It stays null until the first success, so the seek bar's ?. calls do
     * nothing before then.
     */
    private var progressBarHandler: Handler? = null
    /**
     * Estimated position in seconds within the current track. It is reset from the server's time
     * on each playlistInfo emission, raised by one on each tick while playing, replaced on a seek,
     * and handed to the view model in onPause.
     */
    private var assumedTime: Double = 0.0
    /**
     * The snackbar that asks for a second back press. exitMessageIsShowing records whether it is
     * on screen, so the observer neither shows it twice nor dismisses a hidden one.
     */
    private var exitMessage: Snackbar? = null
    private var exitMessageIsShowing: Boolean = false
    /**
     * Created in onResume and cleared of callbacks in onPause. It times the window in which a
     * second back press exits.
     */
    private var backPressedTwiceHandler: Handler? = null
    /**
     * Subfolder of the public Music directory. The trailing slash lets the file name be appended
     * directly when downloadFile builds the destination path.
     */
    private val appMusicFolder = "XSqueezeIt/"

    /**
     * Sets up the view model before any view exists, then registers a back callback tied to this
     * fragment's lifecycle, so the callback is removed when the fragment is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlistViewModel = ViewModelProvider(requireActivity()).get(PlaylistViewModel::class.java)

        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On a second press inside the window, the callback disables itself before calling
                // onBackPressed. Otherwise the dispatcher would route the press back here and
                // nothing would ever exit.
                if (playlistViewModel.doubleBackToExitPressedOnce.value == true) {
                    if (isEnabled) {
                        isEnabled = false
                        activity?.onBackPressed()
                    }
                } else {
                    // On the first press, the list scrolls back to the current track and the flag
                    // is raised; the doubleBackToExitPressedOnce observer shows the exit snackbar.
                    // postValue applies the change on a later main-thread pass, not at once.
                    scrollToItem()
                    playlistViewModel.doubleBackToExitPressedOnce.postValue(true)
                    // Earlier timers are cancelled so that only the latest press starts the 5000
                    // ms countdown. Three quick presses still end one window 5000 ms after the
                    // last of them.
                    backPressedTwiceHandler?.removeCallbacksAndMessages(null)
                    backPressedTwiceHandler?.postDelayed({
                        playlistViewModel.doubleBackToExitPressedOnce.value = false
                    }, 5000)
                }
            }
        })
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * root view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = PlaylistFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Sorts adapter events by their sealed ListenerType. Every branch except the thumbnail one
     * first clears the pending back-to-exit state, so any interaction with a row cancels the exit
     * prompt.
     */
    override fun onPlaylistItemClicked(clicked: PlaylistAdapter.ListenerType) {
        when (clicked) {
            is PlaylistAdapter.ListenerType.ShortClickListener -> {
                playlistViewModel.doubleBackToExitPressedOnce.value = false
                // The playlist index is sent to the server as a decimal string, so tapping the
                // third row sends "2".
                playlistViewModel.sendPlaylistAction(PlaylistRepository.SERVER_ACTION_PLAY_TRACK, clicked.playlistIndex.toString())
            }
            is PlaylistAdapter.ListenerType.ThumbnailClickListener -> {
                // Replaces the whole container with ArtyFragment and adds the change to the back
                // stack, so back returns here. The first argument is true only when the tapped row
                // is the current track, and false when playlistInfo has no data.
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(
                        R.id.container,
                        ArtyFragment(glide).newInstance(
                            clicked.playlistIndex == playlistViewModel.playlistInfo.value?.data?.playlistCurrentIndex,
                            clicked.artUrl
                        )
                    )
                    ?.addToBackStack(null)?.commit()
            }
            is PlaylistAdapter.ListenerType.LongClickListener -> {
                playlistViewModel.doubleBackToExitPressedOnce.value = false
                popupSelect(clicked.itemView, clicked.trackInfo)
            }
        }
    }

    /**
     * Wires the swipe-to-refresh, the list, the fast scroller, the control buttons and the seek
     * bar, and starts the ad SDKs. Observers are attached later, in onActivityCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        playlistErrorDisplay = view.findViewById(R.id.playlistErrorDisplay)

        // Allow user to refresh the now playing info by swiping down
        binding.playlistSwipeContainer.setOnRefreshListener {
            // Called with no message, it hides the error text and allows swipe-to-refresh again
            // only while the playlist is empty.
            updatePlaylistDisplay() // clear and hide the error display
            // When connected, a known server with an empty or null playlist is reloaded, and no
            // known server starts a new scan. A known server with a non-empty playlist gets no
            // request.
            if (playlistViewModel.isConnected().value == true) {
                if (playlistViewModel.currentServer.value?.data != null) {
                    // Connected to a server but without a playlist, so reload it
                    if (playlistViewModel.playlist.value?.data.isNullOrEmpty()) {
                        playlistViewModel.loadSingleServer()
                    }
                } else {
                    // Restart the server search
                    context?.let { playlistViewModel.startSqueezeScan(it) }
                }
            } else {
                // Offline: the spinner is stopped and the no-network text replaces any content,
                // provided the playlist is empty.
                updatePlaylistSwipeContainer(false)
                updatePlaylistDisplay(getString(R.string.error_no_network))
            }
        }
        // The spinner cycles through these colours in order, with the dark primary colour between
        // each accent.
        binding.playlistSwipeContainer.setColorSchemeResources(
            R.color.colorPrimaryDark,
            android.R.color.holo_blue_bright,
            R.color.colorPrimaryDark,
            android.R.color.holo_green_light,
            R.color.colorPrimaryDark,
            android.R.color.holo_orange_light,
            R.color.colorPrimaryDark,
            android.R.color.holo_red_light
        )

        // Initialise now playing list
        linearLayoutManager = LinearLayoutManager(context)
        // Turns off the smooth scrollbar estimate; the custom FastScroller below draws the scroll
        // position.
        linearLayoutManager.setSmoothScrollbarEnabled(false)

        playlist = binding.playlistSwipeContainer.findViewById(R.id.playlist)
        playlist.layoutManager = linearLayoutManager
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip a
        // relayout of itself when items change.
        playlist.setHasFixedSize(true)
        // The adapter reads the playlistInfo and currentServer LiveData itself. Its callback asks
        // the view model to refresh a row's details only while the fast scroller is idle, so
        // dragging the thumb across hundreds of rows does not fire a request for each one.
        playlist.adapter =
            PlaylistAdapter(
                this,
                glide,
                playlistViewModel.playlistInfo,
                playlistViewModel.currentServer
            ) { position ->
                if (fastScroller.isIdle.value == true) {
                    playlistViewModel.updatePlaylistItem(position)
                }
            }
        // Any scroll counts as user activity and clears the exit prompt. Once scrolling starts,
        // the popup for a long-pressed row is closed, because its anchor row may be recycled.
        playlist.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                playlistViewModel.doubleBackToExitPressedOnce.value = false
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    popupMenu?.dismiss()
                }
                // The first visible position is saved so that playlistInfo and scrollToItem can
                // restore it after the view is rebuilt; a null or -1 value means no saved
                // position.
                playlistViewModel.firstVisibleItem =
                    linearLayoutManager.findFirstVisibleItemPosition()
            }
        })

        // Both drawables are forced non-null with !!, so a missing resource fails here at view
        // creation and not later during scrolling.
        fastScroller = FastScrollerBuilder(playlist)
            .setThumbDrawable(
                AppCompatResources.getDrawable(
                    playlist.context,
                    R.drawable.ic_round_slider_24
                )!!
            )
            .setTrackDrawable(
                AppCompatResources.getDrawable(
                    playlist.context,
                    R.drawable.scroll_track
                )!!
            )
            .build()

        // When dragging ends, the position is saved only if the list has laid-out items; the last
        // visible position is -1 when none are laid out. All rows are then rebound so the rows the
        // adapter skipped while the scroller was busy now request their details.
        fastScroller.isIdle.observe(viewLifecycleOwner) { idle ->
            playlistViewModel.doubleBackToExitPressedOnce.value = false
            if (idle) {
                if (linearLayoutManager.findLastVisibleItemPosition() >= 0) {
                    playlistViewModel.firstVisibleItem =
                        linearLayoutManager.findFirstVisibleItemPosition()
                }
                playlist.adapter?.notifyDataSetChanged()
            } else {
                // When a drag starts, the row popup is closed and the position at the start of the
                // drag is recorded.
                popupMenu?.dismiss()
                playlistViewModel.firstVisibleItem =
                    linearLayoutManager.findFirstVisibleItemPosition()
            }
        }

        // Bind the controls
        binding.nowPlayingControls.thumbnailIconControl.setOnClickListener {
            // Each control sends its action only while connected; taps while offline are ignored
            // rather than queued.
            if (playlistViewModel.isConnected().value == true) {
                playlistViewModel.sendPlaylistAction(
                    PlaylistRepository.SERVER_ACTION_PLAY_PAUSE
                )
            }
        }
        binding.nowPlayingControls.previousButton.setOnClickListener {
            if (playlistViewModel.isConnected().value == true) {
                playlistViewModel.sendPlaylistAction(
                    PlaylistRepository.SERVER_ACTION_PREVIOUS_TRACK
                )
            }
        }
        binding.nowPlayingControls.nextButton.setOnClickListener {
            if (playlistViewModel.isConnected().value == true) {
                playlistViewModel.sendPlaylistAction(
                    PlaylistRepository.SERVER_ACTION_NEXT_TRACK
                )
            }
        }
        // The seek bar progress is a fraction of the track with 300 as the full length, so
        // progress and seconds convert as progress * duration / 300.
        binding.seekBar.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                playlistViewModel.currentTrack.value?.let {
                    // Example: a 240 s track with the thumb at 150 gives 240 * 150 / 300 = 120 s
                    // in the elapsed label during a drag.
                    val newTime: Double =
                        (it.duration * seek.progress.toDouble()) / 300
                    view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                        TrackInfo.formatDuration(newTime)
                    // Unless the total duration is chosen, the label shows remaining time with a
                    // minus sign. Both values are floored first, so 240.7 and 120.2 show as 240 -
                    // 120 = 120 s.
                    if (!preferences.getBoolean("displayDuration", false)) binding.nowPlayingControls.durationControl.text =
                        "-" + TrackInfo.formatDuration(floor(it.duration) - floor(newTime))
                } ?: run {
                    // Without a current track no time can be derived, so the elapsed label shows
                    // the placeholder.
                    binding.nowPlayingControls.elapsedControl.text =
                        PlaylistViewModel.NO_TIME
                }
            }

            // Pending ticks are cancelled while the thumb is held, so the one-second tick cannot
            // move the thumb under the user's finger.
            override fun onStartTrackingTouch(seek: SeekBar) {
                progressBarHandler?.removeCallbacksAndMessages(null)
            }

            // On release the new position in seconds becomes assumedTime and is sent to the server
            // as a string, for example "120.0". The tick is restarted at once with message 0, and
            // the labels are redrawn from the new value.
            override fun onStopTrackingTouch(seek: SeekBar) {
                assumedTime =
                    ((playlistViewModel.currentTrack.value?.duration ?: 0.0) * seek.progress.toDouble()) / 300
                playlistViewModel.sendPlaylistAction(
                    PlaylistRepository.SERVER_ACTION_SET_TIME,
                    assumedTime.toString()
                )
                progressBarHandler?.sendEmptyMessage(0)
                view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                    TrackInfo.formatDuration(assumedTime)
                updateProgressBar()
            }
        })
        // Tapping the duration label flips the stored displayDuration choice between total length
        // and remaining time, and redraws it.
        view.findViewById<TextView>(R.id.durationControl)?.setOnClickListener {
            if (preferences.getBoolean("displayDuration", false)) {
                preferences.edit().putBoolean("displayDuration", false).apply()
            } else {
                preferences.edit().putBoolean("displayDuration", true).apply()
            }
            updateProgressBar()
        }

        // Make room for seekbar
        //
        // Conditionally add space at the bottom of the view for the seek bar.
        val coordinator = (activity as BaseActivity).binding.container as CoordinatorLayout
        // Below API 23 only, the swipe container gets a bottom margin derived from the seek bar's
        // size. If the coordinator is not yet laid out, the seek bar has no size, so the work
        // waits for the first layout pass.
        if (ViewCompat.isLaidOut(coordinator) && !coordinator.isLayoutRequested) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // only needed below API 23
                if (binding.seekBar.width > 0) {
                    val swipeContainerLayoutParams: MarginLayoutParams? =
                        (view.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)?.layoutParams) as MarginLayoutParams?
                    if (swipeContainerLayoutParams != null) {
                        // Integer arithmetic: a seek bar 30 px high and 600 px wide gives 30 * 200
                        // / 600 = 10 px. The width check above keeps this from dividing by zero.
                        swipeContainerLayoutParams.bottomMargin =
                            binding.seekBar.height * 200 / binding.seekBar.width
                        view.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)
                            ?.layoutParams = swipeContainerLayoutParams
                    }
                }
            }
        } else
            coordinator.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                // The listener removes itself first, so the margin is computed once, on the first
                // layout change after registration.
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    coordinator.removeOnLayoutChangeListener(this)
                    // only needed below API 23
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (binding.seekBar.width > 0) {
                            val swipeContainerLayoutParams: MarginLayoutParams? =
                                (view.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)?.layoutParams) as MarginLayoutParams?
                            if (swipeContainerLayoutParams != null) {
                                swipeContainerLayoutParams.bottomMargin =
                                    binding.seekBar.height * 200 / binding.seekBar.width
                                view.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)
                                    ?.layoutParams = swipeContainerLayoutParams
                            }
                        }
                    }
                }
            })

        // Conditionally initialise the ad SDKs
        if (playlistViewModel.moPubInitialized.value == null) {
            // Runs only while moPubInitialized is still null, which is once per activity-scoped
            // view model. KitKat and later start AdMob, AppLovin and MoPub; Jelly Bean starts only
            // AdMob; older versions start none.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                    setupGoogleAdMob()
                    setupAppLovin()
                    setupMoPub()
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN -> {
                    setupGoogleAdMob()
                }
            }
        } else if (playlistViewModel.moPubInitialized.value != null)
            // On later view creations the SDKs are already running. Setting LOADING makes the
            // moPubInitialized observer call enableMoPub for the new ad view.
            playlistViewModel.moPubInitialized.value =
                Resource.loading("initialize again")
    }

    /**
     * The completion callback is empty; nothing here waits for AdMob to finish starting.
     */
    private fun setupGoogleAdMob() {
        MobileAds.initialize(requireContext()) { }
    }

    /**
     * The MoPub SDK is started with logging off. When it finishes, moPubInitialized becomes
     * LOADING, which is the state that enableMoPub and its observer take as ready to show a
     * banner.
     */
    private fun setupMoPub() {
        val sdkConfiguration = SdkConfiguration.Builder(getString(R.string.MOPUB_AD_UNIT_ID))
            .withLogLevel(MoPubLog.LogLevel.NONE)
            .withLegitimateInterestAllowed(false)
            .build()
        MoPub.initializeSdk(requireContext(), sdkConfiguration) {
            playlistViewModel.moPubInitialized.value = Resource.loading("initialize: true")
        }
    }

    /**
     * Sets the ad unit ids before initializeSdk, because the settings must be in place when
     * initialisation starts.
     */
    private fun setupAppLovin() {
        AppLovinSdk.getInstance(context).settings
            .setInitializationAdUnitIds(arrayListOf(getString(R.string.APPLOVIN_ZONE_ID)))
        AppLovinSdk.getInstance(context).initializeSdk { }
    }

    /**
     * Sets the spinner state. forceEnabled turns the swipe layout back on first, because
     * updatePlaylistDisplay disables it whenever the playlist has items, and a disabled layout
     * would not show the spinner. Starting a refresh also hides the error text.
     */
    private fun updatePlaylistSwipeContainer(refreshing: Boolean, forceEnabled: Boolean? = false) {
        if (forceEnabled == true) {
            (view?.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer) as SwipeRefreshLayout)
                .isEnabled = true
        }
        (view?.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer) as SwipeRefreshLayout)
            .isRefreshing = refreshing
        if (refreshing) {
            updatePlaylistDisplay()
        }
    }

    /**
     * Controls the error text and the swipe gesture together. A message is shown only when one is
     * given, no refresh is running and the playlist is empty. Swipe-to-refresh is enabled only
     * while the playlist is null or empty.
     */
    private fun updatePlaylistDisplay(message: String? = null) {
        val errorDisplay = binding.playlistSwipeContainer
            .findViewById<View>(R.id.includePlaylistView)
            .findViewById<TextView>(R.id.playlistErrorDisplay)
        if (message != null && !binding.playlistSwipeContainer.isRefreshing) {
            // Only show the message when there is nothing in the playlist
            if (playlistViewModel.playlist.value?.data.isNullOrEmpty()) {
                errorDisplay.text = message
                errorDisplay.visibility = View.VISIBLE
            } else {
                errorDisplay.visibility = View.GONE
            }
        } else {
            errorDisplay.visibility = View.GONE
        }
        binding.playlistSwipeContainer.isEnabled =
            playlistViewModel.playlist.value?.data.isNullOrEmpty()
    }

    /**
     * Shows at most one login dialog. It is looked up by tag in the child fragment manager, and
     * pending transactions are run first so a dialog that is still being added is committed before
     * show. The dialog cannot be cancelled, so the user must answer it.
     */
    private fun createLoginDialog(loginInfo: String?) {
        val prev: Fragment? = childFragmentManager.findFragmentByTag(LoginDialog.TAG)
        if (prev?.isAdded != true) {
            val loginDialog = LoginDialog.newInstance(preferences, loginInfo)
            loginDialog.isCancelable = false
            if (prev == null && !loginDialog.isAdded && !loginDialog.isVisible) {
                childFragmentManager.executePendingTransactions()
                loginDialog.show(childFragmentManager, LoginDialog.TAG)
            }
        }
    }

    /**
     * Attaches every LiveData observer to viewLifecycleOwner, so each is removed when the view is
     * destroyed and attached again on the next call.
     */
    private fun setObservers() {

        // Losing the network stops the spinner and shows the no-network text. Regaining it while
        // the current server is in ERROR runs the full server decision in initPlaylist again.
        // Either way the control bar is redrawn.
        playlistViewModel.isConnected().observe(viewLifecycleOwner) { connected ->
            if (connected == false) {
                updatePlaylistSwipeContainer(false)
                updatePlaylistDisplay(getString(R.string.error_no_network))
            } else if (playlistViewModel.currentServer.value?.status == Status.ERROR) {
                initPlaylist("isConnected().observe (PF)")
            }
            updateControlsView()
        }

        // Only content returned by contentIfNotHandled is handled, and null content is skipped.
        // Only ERROR states lead to an action here.
        playlistViewModel.networkEvent.observe(viewLifecycleOwner) { event ->
            val content = event.contentIfNotHandled
            if (content != null) when (content.status) {
                Status.ERROR -> {
                    // Wrong credentials stop the spinner, show the login error and open the login
                    // dialog, filled with the event data as JSON or with null when there is none.
                    if (content.message == PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS) {
                        updatePlaylistSwipeContainer(false)
                        updatePlaylistDisplay(getString(R.string.error_login_error))
                        createLoginDialog(content.data?.let {
                            Gson().toJson(it)
                        })
                    } else {
                        updatePlaylistSwipeContainer(false)
                        updatePlaylistDisplay(
                            when (content.message) {
                                PlaylistRepository.INVALID_RESPONSE -> getString(R.string.invalid_response)
                                PlaylistRepository.UNKNOWN_ERROR -> getString(R.string.unknown_error)
                                else -> content.message
                            }
                        )
                    }
                }
                else -> {}
            }
        }

        // Follows server discovery: LOADING starts the spinner with the swipe layout forced on,
        // and ERROR picks the text to show.
        playlistViewModel.scannedServer.observe(viewLifecycleOwner) { event ->
            val content = event.contentIfNotHandled
            if (content != null) when (content.status) {
                Status.LOADING -> updatePlaylistSwipeContainer(true, true)
                Status.ERROR -> {
                    // After a failed scan the current server is cleared, except on wrong
                    // credentials, where the server is kept so a login can retry against it.
                    if (content.message != PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS) {
                        playlistViewModel.setCurrentServer(null)
                    }
                    updatePlaylistSwipeContainer(false)
                    // With no network, the no-network text takes priority over the scan's own
                    // error message.
                    if(playlistViewModel.isConnected().value == false) {
                        updatePlaylistDisplay(getString(R.string.error_no_network))
                    } else when (content.message) {
                        PlaylistRepository.INVALID_RESPONSE, PlaylistRepository.PLAYER_ERROR_NO_PLAYER -> updatePlaylistDisplay(
                            getString(
                                R.string.error_no_player
                            )
                        )
                        PlaylistRepository.NETWORK_ERROR_NETWORK_UNREACHABLE -> updatePlaylistDisplay(getString(R.string.error_no_network))
                        PlaylistRepository.NETWORK_ERROR_SERVER_UNREACHABLE -> updatePlaylistDisplay(getString(R.string.error_no_server))
                        PlaylistRepository.PLAYLIST_ERROR_PLAYLIST_EMPTY -> updatePlaylistDisplay(
                            getString(
                                R.string.error_playlist_empty
                            )
                        )
                        // The server is set from the scan result's ip and httpPort before the
                        // dialog opens, so the login applies to the server that refused it.
                        // Nothing more happens when the scan gave no data.
                        PlaylistRepository.LOGIN_ERROR_WRONG_CREDENTIALS -> {
                            updatePlaylistDisplay(getString(R.string.error_login_error))
                            updatePlaylistSwipeContainer(false)
                            if (content.data != null) {
                                playlistViewModel.setCurrentServer(
                                    (content.data as ServersDetailsResponse)
                                        .result?.ip,
                                    (content.data as ServersDetailsResponse)
                                        .result?.httpPort
                                )
                                createLoginDialog(
                                    Gson().toJson(
                                        (content.data as ServersDetailsResponse)
                                            .result
                                    )
                                )
                            }
                        }
                    }
                }
                else -> {}
            }
        }

        // While a server loads, the spinner runs and the elapsed label is reset, so a time from
        // the previous server is not left showing.
        playlistViewModel.currentServer.observe(viewLifecycleOwner) {
            if (it != null) when (it.status) {
                Status.LOADING -> {
                    updatePlaylistSwipeContainer(true)
                    view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                        PlaylistViewModel.NO_TIME
                }
                else -> {}
            }
        }

        // Playlist states are acted on only while the current server is in SUCCESS; emissions for
        // a server that is still loading or has failed are ignored.
        playlistViewModel.playlist.observe(viewLifecycleOwner) { playlistData ->
            if (playlistViewModel.currentServer.value?.status == Status.SUCCESS) when (playlistData.status) {
                Status.LOADING -> {
                    // Submitting null empties the adapter, so old rows disappear while the new
                    // list loads.
                    val playlistAdapter = playlist.adapter as PlaylistAdapter?
                    playlistAdapter?.submitList(null)
                    updatePlaylistSwipeContainer(true)
                }
                Status.ERROR -> {
                    val playlistAdapter = playlist.adapter as PlaylistAdapter?
                    playlistAdapter?.submitList(null)
                    view?.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)?.isRefreshing =
                        false
                    // Error messages other than these three leave the error display as it was.
                    when (playlistData.message) {
                        PlaylistRepository.NETWORK_ERROR_NETWORK_UNREACHABLE -> updatePlaylistDisplay(getString(R.string.error_no_network))
                        PlaylistRepository.INVALID_RESPONSE, PlaylistRepository.PLAYER_ERROR_NO_PLAYER -> updatePlaylistDisplay(
                            getString(
                                R.string.error_no_player
                            )
                        )
                        PlaylistRepository.PLAYLIST_ERROR_PLAYLIST_EMPTY -> updatePlaylistDisplay(
                            getString(
                                R.string.error_playlist_empty
                            )
                        )
                    }
                }
                Status.SUCCESS -> {
                    view?.findViewById<SwipeRefreshLayout>(R.id.playlistSwipeContainer)?.isRefreshing =
                        false
                    // A copy of the list is submitted, so later changes to the view model's list
                    // do not reach the adapter without another submitList.
                    val playlistAdapter = playlist.adapter as PlaylistAdapter?
                    playlistAdapter?.submitList(playlistData.data?.toList())
                    updatePlaylistDisplay()
                    enableMoPub()
                    // The list jumps to the current track only when no position is saved, that is
                    // when firstVisibleItem is null or -1, so returning to the screen keeps the
                    // user's scroll position.
                    if ((playlistViewModel.firstVisibleItem ?: -1) == -1) scrollToItem()
                }
                else -> {}
            }
        }

        // A PlaylistInfo payload rebuilds the whole playlist, while a TrackInfo payload updates
        // the details of a single entry. Other payload types are ignored.
        playlistViewModel.reloadPlaylist.observe(viewLifecycleOwner) { updatedPlaylist ->
            if (updatedPlaylist != null) {
                updatedPlaylist.contentIfNotHandled?.let {
                    when (it) {
                        is PlaylistInfo -> playlistViewModel.initialisePlaylist(it)
                        is TrackInfo -> {
                            playlistViewModel.updateCurrentPlaylistItemDetails(it)
                        }
                    }
                }
            }
        }

        // Each emission resets assumedTime to the server's time, or to 0 when there is no data, so
        // the local estimate stays in line with the server after every status update.
        playlistViewModel.playlistInfo.observe(viewLifecycleOwner) {
            assumedTime = it?.data?.time ?: 0.0
            when (it?.status) {
                Status.LOADING -> {
                    updatePlaylistSwipeContainer(true)
                }
                Status.SUCCESS -> {
                    // With at least one track the elapsed label shows the server time; with none,
                    // the empty-playlist text and the time placeholder are shown.
                    if ((it.data?.playlistTracks ?: 0) > 0) {
                        view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                            TrackInfo.formatDuration(assumedTime)
                    } else {
                        updatePlaylistDisplay(getString(R.string.error_playlist_empty))
                        view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                            PlaylistViewModel.NO_TIME
                    }
                    // A new Handler is built on the main looper, and each message it receives runs
                    // onPlaylistInfoTick, which posts the next tick.
                    progressBarHandler = Handler(
                        Looper.getMainLooper()
                    ) { message ->
                        return@Handler onPlaylistInfoTick(message)
                    }
                    // The first tick runs right away rather than one second later.
                    progressBarHandler?.sendEmptyMessage(0)
                }
                Status.ERROR -> {
                    // On ERROR the tick is stopped, so the elapsed time does not keep climbing
                    // after a failed status update.
                    progressBarHandler?.removeCallbacksAndMessages(null)
                }
                else -> {}
            }

            // A last visible position below 0 means the list has no laid-out items yet, so the
            // saved position is restored.
            if (playlist.scrollState == RecyclerView.SCROLL_STATE_IDLE &&
                linearLayoutManager.findLastVisibleItemPosition() < 0
            ) {
                scrollToItem(playlistViewModel.firstVisibleItem)
            }

            updateControlsView()
            updateTrackDetailsView()

            // Every playlistInfo emission asks the view model to schedule its next status check,
            // which keeps the status polling going.
            playlistViewModel.scheduleNextStatusCheck("playlistInfo.observe (PF)")
        }

        // A new current track redraws the details panel and the control bar. When the track is not
        // null, every row is rebound so the adapter can restyle the rows for the current track.
        playlistViewModel.currentTrack.observe(viewLifecycleOwner) {
            if (view?.findViewById<TextView>(R.id.songId) != null) {
                updateTrackDetailsView()
            }
            if (it != null) {
                playlist.adapter?.notifyDataSetChanged()
                // As with the playlist observer, the list follows the current track only when
                // there is no saved scroll position.
                if ((playlistViewModel.firstVisibleItem ?: -1) == -1) scrollToItem()
            }
            updateControlsView()
            updateTrackDetailsView()
        }

        // Each starting-playing event is handled once. If the controls notification is enabled
        // (the default) and ControlsService is not running, the service starts in the foreground;
        // in every other case only the next status check is scheduled.
        playlistViewModel.startingPlaying.observe(viewLifecycleOwner) {
            if (it.contentIfNotHandled == true) {
                if (preferences.getBoolean(SettingsFragment.KEY_PREF_SHOW_CONTROLS_NOTIFICATION, true) &&
                    playlistViewModel.isServiceRunning().value == false
                ) {
                    ContextCompat.startForegroundService(
                        requireContext(),
                        Intent(requireContext(), ControlsService::class.java)
                    )
                } else {
                    playlistViewModel.scheduleNextStatusCheck("currentTrack.observe (PF) (Starting service only")
                }
            }
        }
    }

    // Advances the elapsed time once a second and reschedules itself
    private fun onPlaylistInfoTick(message: Message): Boolean {
        // Ticks are posted to the main looper and may arrive after onDestroyView, when the binding
        // used by updateProgressBar is gone.
        if (_binding != null) {
            updateProgressBar()
        }
        playlistViewModel.playlistInfo.value?.data?.let { info ->
            view?.findViewById<TextView>(R.id.elapsedControl)?.text =
                if (info.playlistTracks > 0) TrackInfo.formatDuration(assumedTime) else PlaylistViewModel.NO_TIME
        }
        // The estimate advances only while playing and while the refresh delay setting is above 1.
        // At a delay of 1 or less, the server's own updates are left to supply the time.
        if (playlistViewModel.isPlaying() && preferences.getInt(SettingsFragment.KEY_PREF_REFRESH_DELAY, 30) > 1) {
            assumedTime += 1
        }
        // While offline, the estimate is written into the playlistInfo data so that it keeps the
        // latest assumed time. The !! requires isConnected to hold a value.
        if (!playlistViewModel.isConnected().value!!) {
            playlistViewModel.playlistInfo.value?.data?.time = assumedTime
        }
        // The estimate never passes the track length: a 200 s track with an estimate of 201 is
        // held at 200. Tracks with no positive duration are not clamped.
        if ((playlistViewModel.currentTrack.value?.duration ?: 0.0) > 0.0 &&
            assumedTime > playlistViewModel.currentTrack.value!!.duration
        ) {
            assumedTime = playlistViewModel.currentTrack.value!!.duration
        }
        // Pending ticks are cleared before the next one is posted 1000 ms ahead, so extra
        // sendEmptyMessage calls, such as one from a seek, do not leave two one-second chains
        // running.
        progressBarHandler?.removeCallbacksAndMessages(null)
        progressBarHandler?.sendEmptyMessageDelayed(0, 1000)
        return true
    }

    /**
     * Observers are attached here, after the view exists, because they use viewLifecycleOwner and
     * binding.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setObservers()
        playlistViewModel.moPubInitialized.observe(viewLifecycleOwner) {
            // The MoPub readiness state is LOADING once the SDK has started or onViewCreated has
            // flagged a new view; either way, that tries to show the banner.
            if (it?.status == Status.LOADING) enableMoPub()
        }
        // Shows or hides the exit snackbar as the back-to-exit flag changes.
        playlistViewModel.doubleBackToExitPressedOnce.observe(viewLifecycleOwner) {

            // A new snackbar is built only when none is on screen, so an exit prompt that is
            // showing is not replaced by a second one.
            if (exitMessage == null || !exitMessageIsShowing) {
                val coordinator = (activity as BaseActivity).binding.container as CoordinatorLayout
                exitMessage = Snackbar.make(
                    coordinator,
                    getString(R.string.tap_exit), Snackbar.LENGTH_INDEFINITE
                )
                    .setBackgroundTint(resources.getColor(R.color.colorPrimaryDark))
                    .setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
            }

            // The flag set to true shows the prompt once. Any other value, including null,
            // dismisses it only if it is showing; repeated equal values do nothing.
            if (it == true && !exitMessageIsShowing) {
                exitMessageIsShowing = true
                exitMessage?.show()
            } else if (it != true && exitMessageIsShowing) {
                exitMessageIsShowing = false
                exitMessage?.dismiss()
            }
        }
    }

    /**
     * Loads the banner only when the playlist has items, MoPub is in LOADING and the API level is
     * KitKat or higher. It then sets SUCCESS, so further calls do nothing until onViewCreated sets
     * LOADING again for a new view.
     */
    private fun enableMoPub() {
        val playlistSize = if (playlistViewModel.playlist.value?.data != null) {
            playlistViewModel.playlist.value?.data?.size ?: 0
        } else 0
        if (playlistSize > 0) {
            if (playlistViewModel.moPubInitialized.value?.status == Status.LOADING &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
            ) {
                // A visible ad view already has a load started, so returning here avoids a second
                // load into the same view.
                if (binding.moAdView.visibility == View.VISIBLE) {
                    return
                }
                binding.moAdView.bannerAdListener = this
                binding.moAdView.setAdUnitId(getString(R.string.MOPUB_AD_UNIT_ID))
                binding.moAdView.loadAd()
                binding.moAdView.visibility = View.VISIBLE
                binding.adDivider?.visibility = View.VISIBLE
                playlistViewModel.moPubInitialized.value =
                    Resource.success(
                        "enableMoPub: true"
                    )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * The download receiver is unregistered only if downloadFile registered it, since
     * unregistering a receiver that is not registered throws IllegalArgumentException. The flag is
     * then reset.
     */
    override fun onDestroy() {
        if (onCompleteRegistered) context?.unregisterReceiver(onComplete)
        onCompleteRegistered = false
        super.onDestroy()
    }

    /**
     * The banner is destroyed while the binding can still reach it; the binding is cleared
     * afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.moAdView.destroy()
        _binding = null
    }

    /**
     * Runs the full server decision on each resume and clears any exit prompt. It also builds the
     * back-press handler that the first back press uses for its timeout, and stores the current
     * time in mInterstitialAdDelay.
     */
    override fun onResume() {
        super.onResume()
        initPlaylist("onResume")
        playlistViewModel.doubleBackToExitPressedOnce.value = false
        backPressedTwiceHandler = Handler(Looper.getMainLooper())
        playlistViewModel.mInterstitialAdDelay = System.currentTimeMillis()
    }

    /**
     * Picks one action from the current state, in order. Offline shows the no-network text. With
     * no server IP saved, a scan starts. A saved IP:port that differs from the current server's
     * URL is cached and loaded. A server with a login error shows that error. A known server whose
     * playlist is null or non-empty is kept. In any other case the server is reloaded. The from
     * text is not used here.
     */
    private fun initPlaylist(from: String) {
        when {
            // The !! requires isConnected to hold a value before this method runs.
            playlistViewModel.isConnected().value!! -> when {
                preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "") == "" -> {
                    // No server configured: search for one
                    playlistViewModel.startSqueezeScan(requireContext())
                }
                (preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost") + ":" +
                    preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000")) !=
                    playlistViewModel.currentServer.value?.data?.serverUrl -> {
                    // Configured IP:port differs from the current server
                    preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, null)?.let {
                        // The saved address is cached before loading. When the saved port is
                        // missing, both calls fall back to "9000".
                        playlistViewModel.addServerToCache(
                            it, preferences.getString(
                                SettingsFragment.KEY_PREF_SERVER_WEB_PORT,
                                "9000"
                            ) ?: "9000"
                        )
                    }
                    playlistViewModel.loadSingleServer(
                        preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost"),
                        preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000")
                    )
                }
                // A server that last failed its login is not retried automatically; the login
                // error stays on screen until the user acts.
                playlistViewModel.currentServer.value?.data?.loginError == true -> {
                    updatePlaylistSwipeContainer(false)
                    updatePlaylistDisplay(getString(R.string.error_login_error))
                }
                // isEmpty() != true also holds when the playlist is null, so a server with a known
                // IP and no playlist yet is treated as connected and is not reloaded.
                playlistViewModel.playlist.value?.data?.isEmpty() != true &&
                    playlistViewModel.currentServer.value?.data?.ip != null -> {
                    // Already connected to the server, no need to reload
                    updatePlaylistSwipeContainer(false)
                }
                else -> {
                    // (Re)load the server
                    playlistViewModel.loadSingleServer()
                }
            }
            else -> {
                updatePlaylistSwipeContainer(false)
                updatePlaylistDisplay(getString(R.string.error_no_network))
            }
        }
    }

    /**
     * Hands the estimated position to the view model so it carries across pauses, then stops the
     * tick, closes the snackbar and popup, and resets the back-to-exit state and its timer.
     */
    override fun onPause() {
        super.onPause()
        playlistViewModel.updateAssumedTime(assumedTime)
        progressBarHandler?.removeCallbacksAndMessages(null)
        exitMessage?.dismiss()
        popupMenu?.dismiss()
        playlistViewModel.doubleBackToExitPressedOnce.postValue(false)
        backPressedTwiceHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * The seek bar is enabled only when the view model reports seeking as possible and the device
     * is connected.
     */
    private fun updateProgressBar() {
        binding.seekBar.isEnabled =
            playlistViewModel.canSeek() && playlistViewModel.isConnected().value == true
        val duration = playlistViewModel.currentTrack.value?.duration ?: 0.0
        if (duration != 0.0) {
            // Progress is scaled to 300, so an estimate of 60 s in a 240 s track gives round(60 /
            // 240 * 300) = 75.
            binding.seekBar.progress = (assumedTime / duration * 300).roundToInt()
            binding.nowPlayingControls.durationControl.text = when {
                preferences.getBoolean("displayDuration", false) ->
                    TrackInfo.formatDuration(duration)
                else -> "-" + TrackInfo.formatDuration(
                    floor(duration) - floor(assumedTime)
                )
            }
        } else {
            // With no duration, for example a stream or no track, progress is reset to 0 and the
            // duration label shows the placeholder instead of dividing by zero.
            binding.seekBar.progress = 0
            binding.nowPlayingControls.durationControl.text =
                PlaylistViewModel.NO_TIME
        }
    }

    /**
     * Redraws the control bar: artist and title with fallback strings, the button icon, the cover
     * thumbnail and the progress bar.
     */
    private fun updateControlsView() {
        view?.findViewById<AppCompatTextView>(R.id.itemArtistControl)?.text =
            playlistViewModel.currentTrack.value?.artist ?: getString(R.string.artist)
        view?.findViewById<AppCompatTextView>(R.id.itemTitleControl)?.text =
            playlistViewModel.currentTrack.value?.title ?: getString(R.string.title)

        // The icon follows this order of priority: offline, then playing shows pause, then powered
        // off shows power, otherwise play.
        when {
            playlistViewModel.isConnected().value == false -> binding.nowPlayingControls.thumbnailIconControl.setImageResource(
                R.drawable.ic_round_wifi_off_24
            )
            playlistViewModel.isPlaying() -> binding.nowPlayingControls.thumbnailIconControl.setImageResource(
                R.drawable.ic_round_pause_24
            )
            !playlistViewModel.isPowered() -> binding.nowPlayingControls.thumbnailIconControl.setImageResource(
                R.drawable.ic_round_power_settings_new_24
            )
            else -> binding.nowPlayingControls.thumbnailIconControl.setImageResource(
                R.drawable.ic_round_play_arrow_24
            )
        }

        // The server base is built from the current server's ip and port; without a server it
        // contains "null" parts. When the track has no artUrl, the small cover variant of its art
        // path is requested.
        val artUrl = TrackInfo.getArtUrl(
            "http://" + playlistViewModel.currentServer.value?.data?.ip + ":" +
                playlistViewModel.currentServer.value?.data?.httpPort,
            playlistViewModel.currentTrack.value?.artUrl
                ?: playlistViewModel.currentTrack.value?.art?.plus("/cover_100x100_o")
        )

        var headers: Headers? = null
        var glideUrl: GlideUrl? = null
        // A GlideUrl is built only when the server ip and an art URL are both known. It carries
        // the server's Authorization value when there is one, or empty headers otherwise, so
        // protected servers return the image.
        if (playlistViewModel.currentServer.value?.data?.ip != null && artUrl != null) {
            playlistViewModel.currentServer.value?.data?.authorization?.let { auth ->
                headers = LazyHeaders.Builder()
                    .addHeader("Authorization", auth)
                    .build()
            }
            if (headers == null) {
                headers = LazyHeaders.Builder()
                    .build()
            }
            headers?.let { headers ->
                glideUrl = GlideUrl(artUrl, headers)
            }
        }
        // The thumbnail is darkened with a colour filter, then given rounded corners and
        // centre-cropped, applied in that order.
        val backgroundTransformation = MultiTransformation(
            ColorFilterTransformation("77000000".toLong(16).toInt()),
            RoundedCorners(16),
            CenterCrop()
        )

        // With no usable URL, the request falls back to a placeholder: the loading image when the
        // track is flagged toUpdate, otherwise the missing-cover image. A failed load shows the
        // small missing-cover drawable.
        glide
            .load(
                glideUrl ?: playlistViewModel.currentTrack.value?.let {
                    if (it.toUpdate) R.drawable.loading
                    else R.drawable.cover_missing_grey
                } ?: R.drawable.cover_missing_grey
            )
            .error(R.drawable.cover_missing_80x80)
            .fallback(R.drawable.loading)
            .apply(RequestOptions.bitmapTransform(backgroundTransformation))
            .into(requireView().findViewById(R.id.thumbnailControl))

        updateProgressBar()
    }

    /**
     * Fills the expanded track details panel. All of its work runs inside a try block, so any
     * exception stops the rest of the update without reaching the caller.
     */
    private fun updateTrackDetailsView() {

        // Update the text details
        try {
            // The counter shows the index plus one over the total: index 4 of 12 tracks shows
            // "5/12", and no playlist info shows "0/0".
            view?.findViewById<TextView>(R.id.songId)?.text =
                "${(playlistViewModel.playlistInfo.value?.data?.playlistCurrentIndex ?: -1) + 1}/" +
                    (playlistViewModel.playlistInfo.value?.data?.playlistTracks ?: 0).toString()
            view?.findViewById<TextView>(R.id.songArtist)?.text =
                playlistViewModel.currentTrack.value?.artist ?: getString(R.string.artist)
            view?.findViewById<TextView>(R.id.songTitle)?.text =
                playlistViewModel.currentTrack.value?.title ?: getString(R.string.title)
            // The album row is hidden for "No Album" or an empty string. A null album passes both
            // checks and shows the generic album text.
            view?.findViewById<TextView>(R.id.songAlbum)?.text =
                if (playlistViewModel.currentTrack.value?.album != "No Album" &&
                    playlistViewModel.currentTrack.value?.album != ""
                ) {
                    view?.findViewById<TextView>(R.id.songAlbum)?.visibility = View.VISIBLE
                    playlistViewModel.currentTrack.value?.album ?: getString(R.string.album)
                } else {
                    view?.findViewById<TextView>(R.id.songAlbum)?.visibility = View.GONE
                    ""
                }

            // Update the artwork
            val artUrl = TrackInfo.getArtUrl(
                "http://" + playlistViewModel.currentServer.value?.data?.ip + ":" +
                    playlistViewModel.currentServer.value?.data?.httpPort,
                playlistViewModel.currentTrack.value?.artUrl
                    ?: playlistViewModel.currentTrack.value?.art?.plus("/cover.jpg")
            )

            // Unlike the control bar, only an art URL is needed here; with no server ip, the
            // request goes to the "null" host built above. Here the full-size cover path is the
            // fallback.
            var headers: Headers? = null
            var glideUrl: GlideUrl? = null
            if (artUrl != null) {
                playlistViewModel.currentServer.value?.data?.authorization?.let { auth ->
                    headers = LazyHeaders.Builder()
                        .addHeader("Authorization", auth)
                        .build()
                }
                if (headers == null) {
                    headers = LazyHeaders.Builder()
                        .build()
                }
                headers?.let { headers ->
                    glideUrl = GlideUrl(artUrl, headers)
                }
            }

            // The GlideUrl is used only while the fragment still has a view; otherwise a
            // placeholder drawable is requested.
            glide
                .load(
                    (if (view != null) glideUrl else null) ?: playlistViewModel.currentTrack.value?.let {
                        if (it.toUpdate) R.drawable.loading else
                            R.drawable.cover_missing_grey
                    } ?: R.drawable.cover_missing_grey
                )
                .transform(RoundedCorners(16))
                .into(requireView().findViewById(R.id.songArt))

            // Add an onClick listener to the image to show the ArtyFragment
            if (view?.findViewById<ImageView>(R.id.songArt) != null &&
                view?.findViewById<ImageView>(R.id.songArt)?.hasOnClickListeners() == false
            )
                // The listener is set only when the image has none, so repeated redraws do not
                // stack listeners. It opens ArtyFragment for the current track with the full cover
                // path.
                view?.findViewById<ImageView>(R.id.songArt)?.setOnClickListener {
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(
                            R.id.container, ArtyFragment(glide).newInstance(
                                true,
                                playlistViewModel.currentTrack.value?.artUrl
                                    ?: playlistViewModel.currentTrack.value?.art?.plus(
                                        "/cover.jpg"
                                    ),
                            )
                        )
                        ?.addToBackStack(null)?.commit()
                }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a new popup anchored to the long-pressed row and keeps it in popupMenu so scrolling
     * or pausing can dismiss it.
     */
    private fun popupSelect(selectedItem: View, trackDetails: TrackInfo?) {
        popupMenu = context?.let { PopupMenu(it, selectedItem) }

        popupMenu?.let { menu ->
            menu.menuInflater.inflate(
                R.menu.popup_menu,
                menu.menu
            )
            // Download is offered only when the track has a URL and a positive duration; share
            // needs a track that is known, has an id and is not waiting for an update.
            menu.menu.findItem(R.id.action_download)?.isEnabled =
                (trackDetails?.url != null && trackDetails.duration > 0)
            menu.menu.findItem(R.id.action_share)?.isEnabled =
                trackDetails != null &&
                !trackDetails.toUpdate &&
                trackDetails.id != null
            // The track is captured when the menu opens, so the chosen action applies to that row
            // even if the list changes later.
            menu.setOnMenuItemClickListener { item ->
                this.onPopupMenuItem(
                    trackDetails,
                    item
                )
            }
            menu.show()
        }
    }

    /**
     * Always returns true, so every item click counts as handled, including clicks made when no
     * track is given.
     */
    private fun onPopupMenuItem(trackDetails: TrackInfo?, item: MenuItem): Boolean {
        when (trackDetails) {
            null -> { // Do nothing
            }
            else -> when (item.itemId) {
                R.id.action_download -> {
                    // The file name is the last path segment of the URL-decoded track URL, so a
                    // URL ending in "Some%20Song.mp3" gives "Some Song.mp3". The download goes
                    // through the saved server settings and the track id, not through the track
                    // URL.
                    downloadTrackFromUrl(
                        URLDecoder.decode(trackDetails.url, "UTF-8")
                            .split("/").toTypedArray()
                            .last(),
                        "http://" + preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost") + ":" +
                            preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000") +
                            "/music/" + trackDetails.id + "/download"
                    )
                }
                R.id.action_share -> {
                    copyTrackDetails(trackDetails)
                }
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked, which matches the single permission requested in
        // downloadTrackFromUrl. The stored file name and URL are cleared either way, so a denied
        // request is not retried later.
        if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
            // A permission is granted only after the dialog has returned, so the saved name and
            // URL are needed here to resume the download.
            if (downloadUrl != null && downloadFilename != null) {
                downloadFile(downloadFilename!!, downloadUrl!!)
            }
        } else activity?.let {
            // A denied permission shows a long snackbar above the control bar, and the snackbar is
            // stored in the view model.
            playlistViewModel.snackbar =
                Snackbar.make(
                    (it as BaseActivity).binding.container,
                    requireActivity().resources.getString(R.string.error_download_denied),
                    Snackbar.LENGTH_LONG
                )
                    .setAnchorView(R.id.itemWindowControl)
                    .setBackgroundTint(resources.getColor(R.color.colorPrimary))
            playlistViewModel.snackbar?.show()
        }
        downloadFilename = null
        downloadUrl = null
    }

    /**
     * These hold a download while the permission dialog is open. They are set in
     * downloadTrackFromUrl and cleared in onRequestPermissionsResult.
     */
    private var downloadFilename: String? = null
    private var downloadUrl: String? = null

    /**
     * From Jelly Bean on, write permission to external storage is checked first; when it is
     * missing, the request is saved and the dialog is shown. Otherwise, and on older versions, the
     * download starts at once.
     */
    fun downloadTrackFromUrl(filename: String, url: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // permission has not been granted yet
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PERMISSION_GRANTED
            ) {
                downloadFilename = filename
                downloadUrl = url
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    6666
                )
            } else {
                downloadFile(filename, url)
            }
        } else downloadFile(filename, url)
    }

    /**
     * Handles DownloadManager's completion broadcast. It finds the download by id, reads its
     * status, reason and local file, sends a finished file to the media scanner, and reports the
     * result in a snackbar and a notification.
     */
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or extra gives -1, which skips all handling below.
            val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1
            var success = false
            var file: File? = null
            var reason: Int? = null
            if (context != null && downloadId != -1L) {
                val downloadManager = context.getSystemService(
                    Context.DOWNLOAD_SERVICE
                ) as DownloadManager
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor: Cursor = downloadManager.query(query)
                // The query filters by one id, so only the first row is read. If no row matches,
                // the download is treated as failed with no file and no reason.
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    val uriString = cursor.getString(
                        cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    )
                    if (uriString != null) {
                        // The local URI is turned into a File through its path; a URI with no path
                        // leaves file null.
                        file = if (Uri.parse(uriString)?.path != null) {
                            File(Uri.parse(uriString).path)
                        } else null
                    }
                    success = (status == DownloadManager.STATUS_SUCCESSFUL)
                }
                // The cursor is closed before any UI work, whether or not a row was found.
                cursor.close()
                // The finished file is handed to the media scanner under its real path.
                if (success && file != null) {
                    MediaScannerConnection.scanFile(
                        context, arrayOf(file!!.absolutePath), arrayOf("audio/mpeg"), null
                    )
                }

                // The snackbar is shown only while the fragment is attached to an activity. Its
                // text is the completed or failed string, plus the file name on success and a
                // colon with a reason for known error codes; any other reason adds nothing.
                activity?.let {
                    playlistViewModel.snackbar =
                        Snackbar.make(
                            (it as MainActivity).binding.container,
                            (if (success) {
                                it.resources.getString(R.string.download_completed) +
                                    (if (file != null) ": " + file!!.name else "")
                            } else {
                                it.resources.getString(R.string.download_failed)
                            }) +
                                (
                                    when (reason) {
                                        DownloadManager.ERROR_CANNOT_RESUME -> {
                                            ": " + it.resources.getString(R.string.ERROR_CANNOT_RESUME)
                                        }
                                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> ": " + it.resources.getString(
                                            R.string.ERROR_DEVICE_NOT_FOUND
                                        )
                                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> ": " + it.resources.getString(
                                            R.string.ERROR_FILE_ALREADY_EXISTS
                                        )
                                        DownloadManager.ERROR_FILE_ERROR -> ": " + it.resources.getString(
                                            R.string.ERROR_FILE_ERROR
                                        )
                                        DownloadManager.ERROR_HTTP_DATA_ERROR -> ": " + it.resources.getString(
                                            R.string.ERROR_HTTP_DATA_ERROR
                                        )
                                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> ": " + it.resources.getString(
                                            R.string.ERROR_INSUFFICIENT_SPACE
                                        )
                                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> ": " + it.resources.getString(
                                            R.string.ERROR_TOO_MANY_REDIRECTS
                                        )
                                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> ": " + it.resources.getString(
                                            R.string.ERROR_UNHANDLED_HTTP_CODE
                                        )
                                        else -> ""
                                    }
                                ),
                            Snackbar.LENGTH_LONG
                        )
                            .setBackgroundTint(resources.getColor(R.color.colorPrimaryDark))
                            .setAnchorView(R.id.itemWindowControl)
                    playlistViewModel.snackbar?.show()
                }
                // From KitKat on, tapping the notification opens the file through the app's
                // FileProvider with read access granted. Without a file, or on older versions, the
                // notification has no action.
                var pendingIntent: PendingIntent? = null
                if (file != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        pendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            Intent()
                                .setAction(Intent.ACTION_VIEW)
                                .setType("audio/*")
                                .setData(
                                    FileProvider.getUriForFile(
                                        context,
                                        "com.midenia.xsqueezeit.provider",
                                        file!!
                                    )
                                )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    }
                }

                // Built on the download channel. The icon, title and text follow success: the file
                // path on success, otherwise the reason's text when known, or no text.
                NotificationCompat.Builder(
                    context,
                    context.resources.getString(R.string.download_notification_channel_id)
                )
                    .setSmallIcon(
                        if (success) R.drawable.ic_round_arrow_circle_down_24
                        else R.drawable.ic_round_file_download_off_24
                    )
                    .setContentTitle(
                        if (success) context.resources.getString(R.string.download_completed)
                        else context.resources.getString(R.string.download_failed)
                    )
                    .setContentText(
                        if (success && file != null) {
                            file!!.absolutePath
                        } else {
                            when (reason) {
                                DownloadManager.ERROR_CANNOT_RESUME -> {
                                    context.resources.getString(R.string.ERROR_CANNOT_RESUME)
                                }
                                DownloadManager.ERROR_DEVICE_NOT_FOUND -> context.resources.getString(
                                    R.string.ERROR_DEVICE_NOT_FOUND
                                )
                                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> context.resources.getString(
                                    R.string.ERROR_FILE_ALREADY_EXISTS
                                )
                                DownloadManager.ERROR_FILE_ERROR -> context.resources.getString(
                                    R.string.ERROR_FILE_ERROR
                                )
                                DownloadManager.ERROR_HTTP_DATA_ERROR -> context.resources.getString(
                                    R.string.ERROR_HTTP_DATA_ERROR
                                )
                                DownloadManager.ERROR_INSUFFICIENT_SPACE -> context.resources.getString(
                                    R.string.ERROR_INSUFFICIENT_SPACE
                                )
                                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> context.resources.getString(
                                    R.string.ERROR_TOO_MANY_REDIRECTS
                                )
                                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> context.resources.getString(
                                    R.string.ERROR_UNHANDLED_HTTP_CODE
                                )
                                else -> null
                            }
                        }
                    )
                    .setContentIntent(pendingIntent)
                    .also { builder ->
                        (
                            context.getSystemService(
                                Context.NOTIFICATION_SERVICE
                            ) as NotificationManager
                            ).apply {
                            // Successes and failures use separate notification ids, so a new
                            // result replaces the last notification of the same kind while the
                            // other kind stays.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) notify(
                                if (success) 666 else 667,
                                builder.build()
                            )
                        }
                    }
            }
        }
    }

    /**
     * Records whether onComplete is registered, so it is registered once and unregistered in
     * onDestroy only when needed.
     */
    private var onCompleteRegistered = false

    private fun downloadFile(
        filename: String,
        url: String
    ) {
        // The receiver is registered once, at the first download, and unregistered in onDestroy.
        if (!onCompleteRegistered) {
            context?.registerReceiver(
                onComplete,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
            onCompleteRegistered = true
        }

        // The cast requires a context; with the fragment detached, the null result fails the cast.
        val downloadManager =
            context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val fileUri = Uri.parse(url)
        // This File is never created; it serves only to split the file name into name and
        // extension for removeTrailingDots.
        val downloadFile = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            filename
        )
        // mkdir creates a single level, so the app folder is created only if the public Music
        // directory already exists.
        val musicDest = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            appMusicFolder
        )
        if (!musicDest.exists()) {
            musicDest.mkdir()
        }

        // The file is saved in Music under the app folder with trailing dots removed from its
        // name. It may download over Wi-Fi or mobile data but not while roaming, and the system
        // shows its own progress notification.
        val request = DownloadManager.Request(fileUri)
        request
            .setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or
                    DownloadManager.Request.NETWORK_MOBILE
            )
            .setAllowedOverRoaming(false)
            .setTitle(filename)
            .setDescription(
                getString(
                    R.string.download_to,
                    Environment.DIRECTORY_MUSIC + "/" + appMusicFolder
                )
            )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_MUSIC,
                appMusicFolder + removeTrailingDots(downloadFile)
            )

        // The current server's Authorization value is copied onto the request, because
        // DownloadManager fetches the file separately from the app's own connection.
        playlistViewModel.currentServer.value?.data?.authorization?.let { auth ->
            request.addRequestHeader(
                "Authorization", auth
            )
        }

        activity?.let {
            playlistViewModel.snackbar =
                Snackbar.make(
                    (it as MainActivity).binding.container,
                    getString(R.string.downloading, filename), Snackbar.LENGTH_LONG
                )
                    .setBackgroundTint(resources.getColor(R.color.colorPrimaryDark))
                    .setAnchorView(R.id.itemWindowControl)
            playlistViewModel.snackbar?.show()
        }
        // enqueue returns at once; completion arrives later through the onComplete receiver.
        downloadManager.enqueue(request)
    }

    /**
     * Removes dots at the end of the base name and adds the extension back: "Track...mp3" gives
     * base "Track.." and so "Track.mp3". A name without an extension still gets a trailing dot, so
     * "Track" becomes "Track.".
     */
    private fun removeTrailingDots(downloadFile: File): String {
        return downloadFile.nameWithoutExtension.replace(Regex("\\.+$"), "") +
            "." + downloadFile.extension
    }

    /**
     * Puts the track's display text, built with the current server address, on the clipboard under
     * a label naming the title, then confirms with a snackbar. Nothing happens when no activity is
     * attached.
     */
    fun copyTrackDetails(trackDetails: TrackInfo) {
        activity?.let {
            val clipboard =
                it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData
                .newPlainText(
                    getString(R.string.details_of, trackDetails.title), trackDetails.toDisplay(
                        it,
                        "http://" + playlistViewModel.currentServer.value?.data?.ip + ":" +
                            playlistViewModel.currentServer.value?.data?.httpPort
                    )
                )
            clipboard.setPrimaryClip(clip)
            playlistViewModel.snackbar =
                Snackbar.make(
                    (it as MainActivity).binding.container,
                    getString(
                        R.string.details_copied_clipboard,
                        trackDetails.title ?: getString(R.string.title)
                    ),
                    Snackbar.LENGTH_LONG
                )
                    .setBackgroundTint(resources.getColor(R.color.colorPrimaryDark))
                    .setAnchorView(R.id.itemWindowControl)
            playlistViewModel.snackbar?.show()
        }
    }

    /**
     * With no position, centres the current track. With a position, scrolls to it if it is zero or
     * more. Every scroll is posted, so it runs after any pending layout.
     */
    private fun scrollToItem(position: Int? = null) {
        when (position) {
            null -> {
                // Nothing happens when playlistInfo has no current index.
                playlistViewModel.playlistInfo.value?.data?.playlistCurrentIndex?.let { idx ->
                    when {
                        idx == -1 -> {
                            // No current index, do nothing
                        }
                        // If the list has not laid out any rows yet, it jumps straight to the
                        // track and then runs again after that pass, now with rows laid out, to
                        // centre it.
                        linearLayoutManager.findLastVisibleItemPosition() < 0 ->
                            playlist.post {
                                linearLayoutManager
                                    .scrollToPositionWithOffset(idx, 0)
                                scrollToItem()
                            }
                        else -> {
                            // View has been laid out
                            // Blank the scroll position
                            playlistViewModel.firstVisibleItem = null
                            // Need to scroll by 1/2 page if possible
                            val firstVisible =
                                linearLayoutManager
                                    .findFirstCompletelyVisibleItemPosition()
                            val lastVisible =
                                linearLayoutManager
                                    .findLastCompletelyVisibleItemPosition()
                            // Half the count of fully visible rows: with rows 10 to 20 fully
                            // visible, halfPage is 5. Track 30 is then placed as row 25 at an
                            // offset of 5 pixels from the top.
                            val halfPage = (lastVisible - firstVisible) / 2
                            when {
                                idx > halfPage -> // Item should be after the middle
                                    playlist.post {
                                        linearLayoutManager
                                            .scrollToPositionWithOffset(
                                                idx - halfPage,
                                                halfPage
                                            )
                                    }
                                else -> // Item should be before the middle
                                    playlist.post {
                                        // A current track within the first half page is shown by
                                        // scrolling to the top instead.
                                        linearLayoutManager
                                            .scrollToPositionWithOffset(0, 0)
                                    }
                            }
                        }
                    }
                }
            }
            else -> {
                // A saved position is restored at the top of the list; negative values are
                // ignored.
                playlist.post { if (position >= 0) linearLayoutManager.scrollToPositionWithOffset(position, 0) }
            }
        }
    }

    /**
     * The banner listener's callbacks are all empty, so load results, failures and clicks change
     * nothing in this fragment.
     */
    override fun onBannerLoaded(banner: MoPubView) {
    }

    override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
    }

    override fun onBannerClicked(banner: MoPubView) {
    }

    override fun onBannerExpanded(banner: MoPubView) {
    }

    override fun onBannerCollapsed(banner: MoPubView) {
    }
}
