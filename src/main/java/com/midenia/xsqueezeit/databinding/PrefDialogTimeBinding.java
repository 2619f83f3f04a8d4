/*
 * Wraps the pref_dialog_time layout, whose root view is itself a TimePicker. bind does no child
 * lookups: it checks the root for null, casts it and stores it both as the root and as edit. Both
 * inflate overloads end in bind.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class PrefDialogTimeBinding implements ViewBinding {
  @NonNull
  private final TimePicker rootView;

  /**
   * Same object as the root; the layout has no separate picker child.
   */
  @NonNull
  public final TimePicker edit;

  private PrefDialogTimeBinding(@NonNull TimePicker rootView, @NonNull TimePicker edit) {
    this.rootView = rootView;
    this.edit = edit;
  }

  @Override
  @NonNull
  public TimePicker getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefDialogTimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefDialogTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pref_dialog_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefDialogTimeBinding bind(@NonNull View rootView) {
    // With no child lookups to fail, this check is the only thing that stops a null root from
    // producing a binding with null fields; casting null would not throw.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view type fails here with ClassCastException.
    TimePicker edit = (TimePicker) rootView;

    return new PrefDialogTimeBinding((TimePicker) rootView, edit);
  }
}
