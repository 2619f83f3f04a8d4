/*
 * Binds the views of the arty_fragment layout, a LinearLayout root that holds an image and a
 * toolbar view, to typed fields. Either inflate overload inflates the layout and passes its root
 * to bind. bind looks up each required child by id and builds the object, or throws an exception
 * naming the first id it could not find.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class ArtyFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView art;

  @NonNull
  public final LinearLayout artyLayout;

  @NonNull
  public final View toolbarArty;

  private ArtyFragmentBinding(@NonNull LinearLayout rootView, @NonNull ImageView art,
      @NonNull LinearLayout artyLayout, @NonNull View toolbarArty) {
    this.rootView = rootView;
    this.art = art;
    this.artyLayout = artyLayout;
    this.toolbarArty = toolbarArty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArtyFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArtyFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added to parent only afterwards, so bind always gets
    // the layout's own root rather than the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.arty_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArtyFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.art;
      ImageView art = rootView.findViewById(id);
      if (art == null) {
        break missingId;
      }

      // artyLayout is the root itself rather than a looked-up child, so it and getRoot return the
      // same object; a root that is not a LinearLayout throws ClassCastException.
      LinearLayout artyLayout = (LinearLayout) rootView;

      id = R.id.toolbar_arty;
      View toolbarArty = rootView.findViewById(id);
      if (toolbarArty == null) {
        break missingId;
      }

      return new ArtyFragmentBinding((LinearLayout) rootView, art, artyLayout, toolbarArty);
    }
    // Reached only through a break, when id holds the id of the lookup that returned null, for
    // example art's id if the image view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
