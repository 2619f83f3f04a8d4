/*
 * Supplies PlaylistFragment instances to Dagger from two providers, one for SharedPreferences and
 * one for a Glide RequestManager. get resolves both and forwards them to newInstance, which calls
 * the two-argument constructor. create builds the factory around the same two providers for
 * wiring.
 */
package com.midenia.xsqueezeit.ui.main;

import android.content.SharedPreferences;

import com.bumptech.glide.RequestManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PlaylistFragment_Factory implements Factory<PlaylistFragment> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<RequestManager> glideProvider;

  public PlaylistFragment_Factory(Provider<SharedPreferences> preferencesProvider,
      Provider<RequestManager> glideProvider) {
    this.preferencesProvider = preferencesProvider;
    this.glideProvider = glideProvider;
  }

  @Override
  public PlaylistFragment get() {
    // Both dependencies are resolved anew on every call and passed in constructor order,
    // preferences first and the RequestManager second.
    return newInstance(preferencesProvider.get(), glideProvider.get());
  }

  public static PlaylistFragment_Factory create(Provider<SharedPreferences> preferencesProvider,
      Provider<RequestManager> glideProvider) {
    return new PlaylistFragment_Factory(preferencesProvider, glideProvider);
  }

  public static PlaylistFragment newInstance(SharedPreferences preferences, RequestManager glide) {
    return new PlaylistFragment(preferences, glide);
  }
}
