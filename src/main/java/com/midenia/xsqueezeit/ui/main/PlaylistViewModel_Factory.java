/*
 * Supplies PlaylistViewModel instances to Dagger from four providers: the playlist repository,
 * SharedPreferences, an EnvironmentStatus and a DispatcherProvider. get resolves each provider and
 * passes the results to newInstance, which calls the four-argument constructor. create wraps the
 * providers in a new factory. The constructor, create and newInstance all take the same four
 * dependencies in the same order.
 */
package com.midenia.xsqueezeit.ui.main;

import android.content.SharedPreferences;

import com.midenia.xsqueezeit.DispatcherProvider;
import com.midenia.xsqueezeit.EnvironmentStatus;
import com.midenia.xsqueezeit.PlaylistRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PlaylistViewModel_Factory implements Factory<PlaylistViewModel> {
  // Each provider field is set once in the constructor and read only by get.
  private final Provider<PlaylistRepository> playlistRepositoryProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<EnvironmentStatus> environmentStatusProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  public PlaylistViewModel_Factory(Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<EnvironmentStatus> environmentStatusProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.playlistRepositoryProvider = playlistRepositoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.environmentStatusProvider = environmentStatusProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public PlaylistViewModel get() {
    // A new view model is built on every call, with the four providers queried in constructor
    // order.
    return newInstance(playlistRepositoryProvider.get(), preferencesProvider.get(), environmentStatusProvider.get(), dispatchersProvider.get());
  }

  public static PlaylistViewModel_Factory create(
      Provider<PlaylistRepository> playlistRepositoryProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<EnvironmentStatus> environmentStatusProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new PlaylistViewModel_Factory(playlistRepositoryProvider, preferencesProvider, environmentStatusProvider, dispatchersProvider);
  }

  // Lets callers that already hold all four dependencies build the view model without going
  // through providers.
  public static PlaylistViewModel newInstance(PlaylistRepository playlistRepository,
      SharedPreferences preferences, EnvironmentStatus environmentStatus,
      DispatcherProvider dispatchers) {
    return new PlaylistViewModel(playlistRepository, preferences, environmentStatus, dispatchers);
  }
}
