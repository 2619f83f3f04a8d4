/*
 * Supplies LoginDialog instances to Dagger. get reads SharedPreferences from the held provider and
 * passes them to the constructor via newInstance. create builds the factory around a provider, and
 * newInstance constructs the dialog directly from a preferences object already in hand.
 */
package com.midenia.xsqueezeit.ui.main;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LoginDialog_Factory implements Factory<LoginDialog> {
  private final Provider<SharedPreferences> preferencesProvider;

  public LoginDialog_Factory(Provider<SharedPreferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public LoginDialog get() {
    return newInstance(preferencesProvider.get());
  }

  public static LoginDialog_Factory create(Provider<SharedPreferences> preferencesProvider) {
    return new LoginDialog_Factory(preferencesProvider);
  }

  public static LoginDialog newInstance(SharedPreferences preferences) {
    return new LoginDialog(preferences);
  }
}
