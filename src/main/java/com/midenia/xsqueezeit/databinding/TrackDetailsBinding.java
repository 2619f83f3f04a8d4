/*
 * Holds the views of the track_details layout: album, artist, id and title text views, an art
 * image and a nested info section, all under a ConstraintLayout root. Both inflate overloads build
 * the layout and pass its root to bind. bind finds the six children by id in a fixed order and
 * throws a NullPointerException naming the first one absent. On success the private constructor
 * stores each reference once.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class TrackDetailsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView songAlbum;

  @NonNull
  public final ImageView songArt;

  @NonNull
  public final TextView songArtist;

  @NonNull
  public final TextView songId;

  @NonNull
  public final TextView songTitle;

  /**
   * A nested ConstraintLayout found by id, so unlike root-alias fields in other bindings it is a
   * different object from getRoot().
   */
  @NonNull
  public final ConstraintLayout trackInfoSection;

  private TrackDetailsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView songAlbum,
      @NonNull ImageView songArt, @NonNull TextView songArtist, @NonNull TextView songId,
      @NonNull TextView songTitle, @NonNull ConstraintLayout trackInfoSection) {
    this.rootView = rootView;
    this.songAlbum = songAlbum;
    this.songArt = songArt;
    this.songArtist = songArtist;
    this.songId = songId;
    this.songTitle = songTitle;
    this.trackInfoSection = trackInfoSection;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachment off so the returned view is this layout's root; when attachToParent
    // is set, the parent must be non-null for addView below.
    View root = inflater.inflate(R.layout.track_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackDetailsBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // The lookups run in field-name order, and each one is reached only if all earlier ones
    // succeeded, so the error names only the first missing view.
    missingId: {
      id = R.id.songAlbum;
      TextView songAlbum = rootView.findViewById(id);
      if (songAlbum == null) {
        break missingId;
      }

      id = R.id.songArt;
      ImageView songArt = rootView.findViewById(id);
      if (songArt == null) {
        break missingId;
      }

      id = R.id.songArtist;
      TextView songArtist = rootView.findViewById(id);
      if (songArtist == null) {
        break missingId;
      }

      id = R.id.songId;
      TextView songId = rootView.findViewById(id);
      if (songId == null) {
        break missingId;
      }

      id = R.id.songTitle;
      TextView songTitle = rootView.findViewById(id);
      if (songTitle == null) {
        break missingId;
      }

      // The nested section is checked last, so a layout missing both songArt and trackInfoSection
      // reports songArt.
      id = R.id.trackInfoSection;
      ConstraintLayout trackInfoSection = rootView.findViewById(id);
      if (trackInfoSection == null) {
        break missingId;
      }

      // The root is cast only after all six lookups pass; a root of another view type then throws
      // ClassCastException.
      return new TrackDetailsBinding((ConstraintLayout) rootView, songAlbum, songArt, songArtist,
          songId, songTitle, trackInfoSection);
    }
    // Turns the failing numeric id into its resource name, for example one ending in
    // "id/songTitle", for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
