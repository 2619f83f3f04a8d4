/*
 * Fills a ControlsReceiver's playlist repository and environment status fields from two Dagger
 * providers. The providers are fixed at construction, through create or the constructor. Each
 * injectMembers call takes one value from each provider and writes it straight into the receiver
 * through the two static helpers. Those helpers can also be called alone with a value the caller
 * already holds.
 */
package com.midenia.xsqueezeit;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ControlsReceiver_MembersInjector implements MembersInjector<ControlsReceiver> {
  private final Provider<PlaylistRepository> playlistRepoProvider;

  private final Provider<EnvironmentStatus> environmentStatusProvider;

  public ControlsReceiver_MembersInjector(Provider<PlaylistRepository> playlistRepoProvider,
      Provider<EnvironmentStatus> environmentStatusProvider) {
    this.playlistRepoProvider = playlistRepoProvider;
    this.environmentStatusProvider = environmentStatusProvider;
  }

  public static MembersInjector<ControlsReceiver> create(
      Provider<PlaylistRepository> playlistRepoProvider,
      Provider<EnvironmentStatus> environmentStatusProvider) {
    return new ControlsReceiver_MembersInjector(playlistRepoProvider, environmentStatusProvider);
  }

  @Override
  public void injectMembers(ControlsReceiver instance) {
    // The repository is fetched and set before environment status, so if the second provider
    // throws, the first field stays assigned.
    injectPlaylistRepo(instance, playlistRepoProvider.get());
    injectEnvironmentStatus(instance, environmentStatusProvider.get());
  }

  public static void injectPlaylistRepo(ControlsReceiver instance,
      PlaylistRepository playlistRepo) {
    instance.playlistRepo = playlistRepo;
  }

  public static void injectEnvironmentStatus(ControlsReceiver instance,
      EnvironmentStatus environmentStatus) {
    instance.environmentStatus = environmentStatus;
  }
}
