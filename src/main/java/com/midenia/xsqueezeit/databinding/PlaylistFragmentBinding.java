/*
 * Binds the playlist_fragment layout, a ConstraintLayout root with an ad area, a swipe-refresh
 * container, a seek bar, a toolbar view and three included sub-layouts. bind looks up each child
 * by id, hands the included roots to the nested bindings' own bind methods, and builds the object
 * once every required view is found. adDivider and includeTd may be absent; bind stores null for
 * them instead of failing, so callers must null-check those two fields.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.mopub.mobileads.MoPubView;
import com.midenia.xsqueezeit.R;

public final class PlaylistFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null when the inflated layout has no adDivider view; check before use.
   */
  @Nullable
  public final View adDivider;

  @NonNull
  public final View adView;

  @NonNull
  public final PlaylistViewBinding includePlaylistView;

  @Nullable
  public final TrackDetailsBinding includeTd;

  @NonNull
  public final MoPubView moAdView;

  @NonNull
  public final ControlsItemBinding nowPlayingControls;

  @NonNull
  public final ConstraintLayout playlistFragment;

  @NonNull
  public final SwipeRefreshLayout playlistSwipeContainer;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final View toolbarPlaylist;

  private PlaylistFragmentBinding(@NonNull ConstraintLayout rootView, @Nullable View adDivider,
      @NonNull View adView, @NonNull PlaylistViewBinding includePlaylistView,
      @Nullable TrackDetailsBinding includeTd, @NonNull MoPubView moAdView,
      @NonNull ControlsItemBinding nowPlayingControls, @NonNull ConstraintLayout playlistFragment,
      @NonNull SwipeRefreshLayout playlistSwipeContainer, @NonNull SeekBar seekBar,
      @NonNull View toolbarPlaylist) {
    this.rootView = rootView;
    this.adDivider = adDivider;
    this.adView = adView;
    this.includePlaylistView = includePlaylistView;
    this.includeTd = includeTd;
    this.moAdView = moAdView;
    this.nowPlayingControls = nowPlayingControls;
    this.playlistFragment = playlistFragment;
    this.playlistSwipeContainer = playlistSwipeContainer;
    this.seekBar = seekBar;
    this.toolbarPlaylist = toolbarPlaylist;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.playlist_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      // This optional view is looked up with its id directly and never assigned to id, so its
      // absence is not an error and cannot appear in the exception message.
      View adDivider = rootView.findViewById(R.id.adDivider);
      id = R.id.adView;
      View adView = rootView.findViewById(id);
      if (adView == null) {
        break missingId;
      }

      id = R.id.includePlaylistView;
      View includePlaylistView = rootView.findViewById(id);
      if (includePlaylistView == null) {
        break missingId;
      }
      // The included view is bound as soon as it is found, so any exception from
      // PlaylistViewBinding.bind surfaces before the remaining ids here are checked.
      PlaylistViewBinding binding_includePlaylistView = PlaylistViewBinding.bind(includePlaylistView);

      View include_td = rootView.findViewById(R.id.include_td);
      // include_td is optional like adDivider: when it is missing, includeTd is null and no nested
      // bind runs.
      TrackDetailsBinding binding_includeTd = include_td == null
          ? null : TrackDetailsBinding.bind(include_td);

      id = R.id.moAdView;
      MoPubView moAdView = rootView.findViewById(id);
      if (moAdView == null) {
        break missingId;
      }

      id = R.id.nowPlayingControls;
      View nowPlayingControls = rootView.findViewById(id);
      if (nowPlayingControls == null) {
        break missingId;
      }
      // ControlsItemBinding.bind throws its own NullPointerException naming its first missing
      // control, such as nextButton, so the message can cite an id from controls_item rather than
      // from this layout.
      ControlsItemBinding binding_nowPlayingControls = ControlsItemBinding.bind(nowPlayingControls);

      // The root serves as playlistFragment, the same object that getRoot returns.
      ConstraintLayout playlistFragment = (ConstraintLayout) rootView;

      id = R.id.playlistSwipeContainer;
      SwipeRefreshLayout playlistSwipeContainer = rootView.findViewById(id);
      if (playlistSwipeContainer == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.toolbar_playlist;
      View toolbarPlaylist = rootView.findViewById(id);
      if (toolbarPlaylist == null) {
        break missingId;
      }

      return new PlaylistFragmentBinding((ConstraintLayout) rootView, adDivider, adView,
          binding_includePlaylistView, binding_includeTd, moAdView, binding_nowPlayingControls,
          playlistFragment, playlistSwipeContainer, seekBar, toolbarPlaylist);
    }
    // Reached only by a break; id then holds the last id assigned, which belongs to the view whose
    // lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
