/*
 * Binds the login_dialog layout, a RelativeLayout holding username and password inputs, each an
 * edit field inside its own TextInputLayout. Callers either inflate it or bind an existing root.
 * bind checks the two edit fields and then the two layouts, and returns a binding only when all
 * four are found.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.midenia.xsqueezeit.R;

public final class LoginDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editUsername;

  @NonNull
  public final TextInputLayout passwordTextInput;

  @NonNull
  public final TextInputLayout username;

  private LoginDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull TextInputEditText editPassword, @NonNull TextInputEditText editUsername,
      @NonNull TextInputLayout passwordTextInput, @NonNull TextInputLayout username) {
    this.rootView = rootView;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.passwordTextInput = passwordTextInput;
    this.username = username;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and only added to parent afterwards, so the returned root
    // is always the dialog's RelativeLayout; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.login_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // The checks run in the order edit_password, edit_username, password_text_input, username; a
    // dialog lacking both username views is reported as missing edit_username, the first of them
    // reached.
    missingId: {
      id = R.id.edit_password;
      TextInputEditText editPassword = rootView.findViewById(id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.edit_username;
      TextInputEditText editUsername = rootView.findViewById(id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.password_text_input;
      TextInputLayout passwordTextInput = rootView.findViewById(id);
      if (passwordTextInput == null) {
        break missingId;
      }

      id = R.id.username;
      TextInputLayout username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      // The root is never looked up and is only cast here, so a root that is not a RelativeLayout
      // throws ClassCastException only after all four lookups succeed.
      return new LoginDialogBinding((RelativeLayout) rootView, editPassword, editUsername,
          passwordTextInput, username);
    }
    // id still holds the id whose lookup returned null, because every lookup assigns id before it
    // searches.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
