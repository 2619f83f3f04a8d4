/*
 * Holds the views of the progressbar layout: elapsed and duration TextViews and a SeekBar found
 * under the id seekBarOld, inside a ConstraintLayout root. Both inflate overloads build the layout
 * and call bind. bind looks up the three children in order, and the first missing one ends binding
 * with a NullPointerException naming it.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class ProgressbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView elapsed;

  /**
   * Still required: if the layout loses a view with the id seekBarOld, bind throws even though the
   * two text views are present.
   */
  @NonNull
  public final SeekBar seekBarOld;

  private ProgressbarBinding(@NonNull ConstraintLayout rootView, @NonNull TextView duration,
      @NonNull TextView elapsed, @NonNull SeekBar seekBarOld) {
    this.rootView = rootView;
    this.duration = duration;
    this.elapsed = elapsed;
    this.seekBarOld = seekBarOld;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off so the returned view is this layout's root; when attachment is
    // requested, the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.progressbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressbarBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // id stays in scope past this block so the error below can name whichever lookup failed.
    missingId: {
      id = R.id.duration;
      TextView duration = rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.elapsed;
      TextView elapsed = rootView.findViewById(id);
      if (elapsed == null) {
        break missingId;
      }

      // Last of the three lookups, so it runs only when duration and elapsed were both found.
      id = R.id.seekBarOld;
      SeekBar seekBarOld = rootView.findViewById(id);
      if (seekBarOld == null) {
        break missingId;
      }

      // Only now is the root cast, so a root that is not a ConstraintLayout throws
      // ClassCastException after all children were found.
      return new ProgressbarBinding((ConstraintLayout) rootView, duration, elapsed, seekBarOld);
    }
    // Converts the failing id into its resource name for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
