/*
 * Holds the views of the playlist_view layout: a RecyclerView for the list, a TextView for error
 * text and the root ConstraintLayout. Both inflate overloads build the layout and pass its root to
 * bind. bind looks up the two children by id, throwing a NullPointerException that names the first
 * one missing, and otherwise builds the binding through the private constructor.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class PlaylistViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView playlist;

  @NonNull
  public final TextView playlistErrorDisplay;

  /**
   * The root view itself rather than a looked-up child, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout playlistView;

  private PlaylistViewBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView playlist,
      @NonNull TextView playlistErrorDisplay, @NonNull ConstraintLayout playlistView) {
    this.rootView = rootView;
    this.playlist = playlist;
    this.playlistErrorDisplay = playlistErrorDisplay;
    this.playlistView = playlistView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaylistViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off here, so the returned view is the layout root and not the parent.
    // Attaching happens separately below, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.playlist_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistViewBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // The label lets any failed lookup skip straight to the error, with id still holding the id
    // that was not found.
    missingId: {
      id = R.id.playlist;
      RecyclerView playlist = rootView.findViewById(id);
      if (playlist == null) {
        break missingId;
      }

      id = R.id.playlistErrorDisplay;
      TextView playlistErrorDisplay = rootView.findViewById(id);
      if (playlistErrorDisplay == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails here with ClassCastException, not with the
      // missing-view error.
      ConstraintLayout playlistView = (ConstraintLayout) rootView;

      return new PlaylistViewBinding((ConstraintLayout) rootView, playlist, playlistErrorDisplay,
          playlistView);
    }
    // Turns the failing id into its full resource name, for example ending in
    // "id/playlistErrorDisplay", for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
