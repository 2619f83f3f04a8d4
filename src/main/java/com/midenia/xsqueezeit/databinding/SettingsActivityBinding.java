/*
 * Wraps the settings_activity layout, whose root ConstraintLayout is the only view exposed, once
 * as the root and once as settingsContainer. bind does no lookups: it checks for null and casts.
 * Both inflate overloads build the layout and end in bind.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The root itself, so it always refers to the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout settingsContainer;

  private SettingsActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout settingsContainer) {
    this.rootView = rootView;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the result is the layout's own root; when attachment is
    // requested, the parent must be non-null for addView below.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast and the binding would hold null, since no
    // lookup would fail first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root of settings_activity is any other view type.
    ConstraintLayout settingsContainer = (ConstraintLayout) rootView;

    return new SettingsActivityBinding((ConstraintLayout) rootView, settingsContainer);
  }
}
