/*
 * Fills a ControlsService's Glide request manager, playlist repository and environment status
 * fields from three Dagger providers. A component builds this injector once, through create or the
 * constructor. Each injectMembers call then asks every provider for a value and assigns it
 * straight to the service through the static helpers. Those helpers can also be used alone with a
 * value the caller already holds.
 */
package com.midenia.xsqueezeit;

import com.bumptech.glide.RequestManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ControlsService_MembersInjector implements MembersInjector<ControlsService> {
  private final Provider<RequestManager> glideProvider;

  private final Provider<PlaylistRepository> playlistRepoProvider;

  private final Provider<EnvironmentStatus> environmentStatusProvider;

  public ControlsService_MembersInjector(Provider<RequestManager> glideProvider,
      Provider<PlaylistRepository> playlistRepoProvider,
      Provider<EnvironmentStatus> environmentStatusProvider) {
    this.glideProvider = glideProvider;
    this.playlistRepoProvider = playlistRepoProvider;
    this.environmentStatusProvider = environmentStatusProvider;
  }

  public static MembersInjector<ControlsService> create(Provider<RequestManager> glideProvider,
      Provider<PlaylistRepository> playlistRepoProvider,
      Provider<EnvironmentStatus> environmentStatusProvider) {
    return new ControlsService_MembersInjector(glideProvider, playlistRepoProvider, environmentStatusProvider);
  }

  @Override
  public void injectMembers(ControlsService instance) {
    // The order is Glide, repository, environment status, so a provider that throws leaves every
    // field after it untouched.
    injectGlide(instance, glideProvider.get());
    injectPlaylistRepo(instance, playlistRepoProvider.get());
    injectEnvironmentStatus(instance, environmentStatusProvider.get());
  }

  /**
   * Writing the field directly means it cannot be private in ControlsService.
   */
  public static void injectGlide(ControlsService instance, RequestManager glide) {
    instance.glide = glide;
  }

  public static void injectPlaylistRepo(ControlsService instance,
      PlaylistRepository playlistRepo) {
    instance.playlistRepo = playlistRepo;
  }

  public static void injectEnvironmentStatus(ControlsService instance,
      EnvironmentStatus environmentStatus) {
    instance.environmentStatus = environmentStatus;
  }
}
