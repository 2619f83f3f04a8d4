/*
 * Holds the views of the preference_number_picker_dialog layout: a NumberPicker and a message
 * TextView inside a ConstraintLayout root. The inflate overloads build the layout and call bind.
 * bind finds both children by id, in order, and throws a NullPointerException naming the first one
 * it cannot find. The root is reachable only through getRoot; unlike some other bindings, no
 * public field exposes it.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class PreferenceNumberPickerDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found under the id number_picker; the field name is the camel-case form of that id.
   */
  @NonNull
  public final NumberPicker numberPicker;

  @NonNull
  public final TextView textDialogMessage;

  private PreferenceNumberPickerDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull NumberPicker numberPicker, @NonNull TextView textDialogMessage) {
    this.rootView = rootView;
    this.numberPicker = numberPicker;
    this.textDialogMessage = textDialogMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceNumberPickerDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceNumberPickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attachment so that the returned view is the dialog's own root; when
    // attachToParent is set, the caller's parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.preference_number_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceNumberPickerDialogBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing breaks out to the error below.
    int id;
    // Any failed lookup breaks out here, with id still set to the view that was not found.
    missingId: {
      id = R.id.number_picker;
      NumberPicker numberPicker = rootView.findViewById(id);
      if (numberPicker == null) {
        break missingId;
      }

      id = R.id.text_dialog_message;
      TextView textDialogMessage = rootView.findViewById(id);
      if (textDialogMessage == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after both lookups succeed, so a missing child
      // is reported before a wrong root type.
      return new PreferenceNumberPickerDialogBinding((ConstraintLayout) rootView, numberPicker,
          textDialogMessage);
    }
    // Resolves the failed id to a name such as one ending in "id/text_dialog_message" for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
