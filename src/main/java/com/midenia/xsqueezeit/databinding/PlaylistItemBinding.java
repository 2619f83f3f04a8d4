/*
 * Holds direct references to every view in the playlist_item layout so callers need not look them
 * up again. Both inflate overloads build the layout and hand its root to bind, and callers holding
 * an existing root can call bind themselves. bind finds each child by id in a fixed order and
 * stops at the first one it cannot find, naming that id in a NullPointerException. On success the
 * private constructor sets every field once, and the root must be a ConstraintLayout because bind
 * casts it.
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

public final class PlaylistItemBinding implements ViewBinding {
  /**
   * Backing value for getRoot; it is the same object that playlistItem holds, because bind passes
   * the one root view for both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView iconDuration;

  @NonNull
  public final TextView itemArtist;

  @NonNull
  public final TextView itemDuration;

  @NonNull
  public final TextView itemId;

  @NonNull
  public final ConstraintLayout itemInfoSection;

  @NonNull
  public final ConstraintLayout itemInfoSectionLineOne;

  @NonNull
  public final ConstraintLayout itemInfoSectionLineTwo;

  @NonNull
  public final TextView itemTitle;

  @NonNull
  public final ConstraintLayout itemWindow;

  @NonNull
  public final View playingBar;

  /**
   * Not found by id: bind fills this with the root view itself, so it always refers to the same
   * object as getRoot().
   */
  @NonNull
  public final ConstraintLayout playlistItem;

  @NonNull
  public final ImageView thumbnail;

  private PlaylistItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull ImageView iconDuration, @NonNull TextView itemArtist, @NonNull TextView itemDuration,
      @NonNull TextView itemId, @NonNull ConstraintLayout itemInfoSection,
      @NonNull ConstraintLayout itemInfoSectionLineOne,
      @NonNull ConstraintLayout itemInfoSectionLineTwo, @NonNull TextView itemTitle,
      @NonNull ConstraintLayout itemWindow, @NonNull View playingBar,
      @NonNull ConstraintLayout playlistItem, @NonNull ImageView thumbnail) {
    this.rootView = rootView;
    this.divider = divider;
    this.iconDuration = iconDuration;
    this.itemArtist = itemArtist;
    this.itemDuration = itemDuration;
    this.itemId = itemId;
    this.itemInfoSection = itemInfoSection;
    this.itemInfoSectionLineOne = itemInfoSectionLineOne;
    this.itemInfoSectionLineTwo = itemInfoSectionLineTwo;
    this.itemTitle = itemTitle;
    this.itemWindow = itemWindow;
    this.playingBar = playingBar;
    this.playlistItem = playlistItem;
    this.thumbnail = thumbnail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout parameters are not resolved against any container and
   * nothing is attached; the caller must add the root somewhere.
   */
  @NonNull
  public static PlaylistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaylistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachment off, so this call returns the layout's own
    // root rather than the parent. Attaching here would return the parent, and bind would then
    // search the wrong view.
    View root = inflater.inflate(R.layout.playlist_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaylistItemBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // id is declared outside this labelled block so it still holds the id of the failed lookup
    // after the break, for the error message below.
    missingId: {
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.iconDuration;
      ImageView iconDuration = rootView.findViewById(id);
      if (iconDuration == null) {
        break missingId;
      }

      id = R.id.itemArtist;
      TextView itemArtist = rootView.findViewById(id);
      if (itemArtist == null) {
        break missingId;
      }

      id = R.id.itemDuration;
      TextView itemDuration = rootView.findViewById(id);
      if (itemDuration == null) {
        break missingId;
      }

      id = R.id.itemId;
      TextView itemId = rootView.findViewById(id);
      if (itemId == null) {
        break missingId;
      }

      id = R.id.itemInfoSection;
      ConstraintLayout itemInfoSection = rootView.findViewById(id);
      if (itemInfoSection == null) {
        break missingId;
      }

      id = R.id.itemInfoSectionLineOne;
      ConstraintLayout itemInfoSectionLineOne = rootView.findViewById(id);
      if (itemInfoSectionLineOne == null) {
        break missingId;
      }

      id = R.id.itemInfoSectionLineTwo;
      ConstraintLayout itemInfoSectionLineTwo = rootView.findViewById(id);
      if (itemInfoSectionLineTwo == null) {
        break missingId;
      }

      id = R.id.itemTitle;
      TextView itemTitle = rootView.findViewById(id);
      if (itemTitle == null) {
        break missingId;
      }

      id = R.id.itemWindow;
      ConstraintLayout itemWindow = rootView.findViewById(id);
      if (itemWindow == null) {
        break missingId;
      }

      id = R.id.playingBar;
      View playingBar = rootView.findViewById(id);
      if (playingBar == null) {
        break missingId;
      }

      // This cast runs before the thumbnail lookup, so a root that is not a ConstraintLayout fails
      // here with ClassCastException even if thumbnail is present.
      ConstraintLayout playlistItem = (ConstraintLayout) rootView;

      id = R.id.thumbnail;
      ImageView thumbnail = rootView.findViewById(id);
      if (thumbnail == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so two fields share one view.
      return new PlaylistItemBinding((ConstraintLayout) rootView, divider, iconDuration, itemArtist,
          itemDuration, itemId, itemInfoSection, itemInfoSectionLineOne, itemInfoSectionLineTwo,
          itemTitle, itemWindow, playingBar, playlistItem, thumbnail);
    }
    // getResourceName turns the numeric id into readable form, for example
    // "com.midenia.xsqueezeit:id/thumbnail" if thumbnail was the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
