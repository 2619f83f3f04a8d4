/*
 * Creates the playlist repository from a context supplied through a provider, delegating to
 * AppReplaceableModule's INSTANCE and failing if it returns null.
 */
package com.midenia.xsqueezeit.di;

import android.content.Context;

import com.midenia.xsqueezeit.PlaylistRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppReplaceableModule_ProvidePlaylistRepositoryFactory implements Factory<PlaylistRepository> {
  private final Provider<Context> contextProvider;

  public AppReplaceableModule_ProvidePlaylistRepositoryFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaylistRepository get() {
    // The context is fetched at each get and no result is cached here, so each call asks the
    // module anew.
    return providePlaylistRepository(contextProvider.get());
  }

  public static AppReplaceableModule_ProvidePlaylistRepositoryFactory create(
      Provider<Context> contextProvider) {
    // Because it holds a provider, create makes a new factory each time.
    return new AppReplaceableModule_ProvidePlaylistRepositoryFactory(contextProvider);
  }

  public static PlaylistRepository providePlaylistRepository(Context context) {
    return Preconditions.checkNotNullFromProvides(AppReplaceableModule.INSTANCE.providePlaylistRepository(context));
  }
}
