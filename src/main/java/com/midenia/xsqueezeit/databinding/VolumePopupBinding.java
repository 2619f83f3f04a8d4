/*
 * Holds the views of the volume_popup layout: a CardView root holding a ConstraintLayout
 * container, a volume SeekBar and two ImageButtons for stepping down and up. Both inflate
 * overloads build the layout and call bind. bind looks up the four children by id in order and
 * throws a NullPointerException naming the first one missing. The root is reachable only through
 * getRoot.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class VolumePopupBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Found by the id popup_window_background_container; it is a child of the root, not the CardView
   * itself.
   */
  @NonNull
  public final ConstraintLayout popupWindowBackgroundContainer;

  @NonNull
  public final SeekBar volumeBar;

  @NonNull
  public final ImageButton volumeDown;

  @NonNull
  public final ImageButton volumeUp;

  private VolumePopupBinding(@NonNull CardView rootView,
      @NonNull ConstraintLayout popupWindowBackgroundContainer, @NonNull SeekBar volumeBar,
      @NonNull ImageButton volumeDown, @NonNull ImageButton volumeUp) {
    this.rootView = rootView;
    this.popupWindowBackgroundContainer = popupWindowBackgroundContainer;
    this.volumeBar = volumeBar;
    this.volumeDown = volumeDown;
    this.volumeUp = volumeUp;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static VolumePopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VolumePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off here so the result is the CardView root; when attachment is
    // requested, the parent must be non-null for addView below.
    View root = inflater.inflate(R.layout.volume_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VolumePopupBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // A failed lookup leaves id set to that view's id and jumps past the return to the error.
    missingId: {
      // These ids are in snake case while the fields are in camel case, so a renamed id must match
      // these constants, not the field names.
      id = R.id.popup_window_background_container;
      ConstraintLayout popupWindowBackgroundContainer = rootView.findViewById(id);
      if (popupWindowBackgroundContainer == null) {
        break missingId;
      }

      id = R.id.volume_bar;
      SeekBar volumeBar = rootView.findViewById(id);
      if (volumeBar == null) {
        break missingId;
      }

      id = R.id.volume_down;
      ImageButton volumeDown = rootView.findViewById(id);
      if (volumeDown == null) {
        break missingId;
      }

      id = R.id.volume_up;
      ImageButton volumeUp = rootView.findViewById(id);
      if (volumeUp == null) {
        break missingId;
      }

      // The root must be a CardView; any other type throws ClassCastException here, after all four
      // children were found.
      return new VolumePopupBinding((CardView) rootView, popupWindowBackgroundContainer, volumeBar,
          volumeDown, volumeUp);
    }
    // Resolves the failing id, for example volume_up, to its full resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
