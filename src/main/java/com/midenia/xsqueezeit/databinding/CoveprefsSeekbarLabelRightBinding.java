/*
 * Wraps the coveprefs_seekbar_label_right layout, whose root is a lone TextView, in a binding.
 * inflate produces that view and bind casts it into both fields, so there is nothing to look up
 * and no missing-view message.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class CoveprefsSeekbarLabelRightBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView coveprefsSeekBarPlusLabelRight;

  private CoveprefsSeekbarLabelRightBinding(@NonNull TextView rootView,
      @NonNull TextView coveprefsSeekBarPlusLabelRight) {
    this.rootView = rootView;
    this.coveprefsSeekBarPlusLabelRight = coveprefsSeekBarPlusLabelRight;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CoveprefsSeekbarLabelRightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CoveprefsSeekbarLabelRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The label is inflated unattached and then added to parent when asked, so bind receives the
    // TextView itself; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.coveprefs_seekbar_label_right, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CoveprefsSeekbarLabelRightBinding bind(@NonNull View rootView) {
    // A null root fails here with the message "rootView" rather than at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // coveprefsSeekBarPlusLabelRight and getRoot return the same object; a non-TextView root
    // throws ClassCastException.
    TextView coveprefsSeekBarPlusLabelRight = (TextView) rootView;

    return new CoveprefsSeekbarLabelRightBinding((TextView) rootView, coveprefsSeekBarPlusLabelRight);
  }
}
