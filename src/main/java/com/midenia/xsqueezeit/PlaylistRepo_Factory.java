/*
 * Builds a PlaylistRepo for Dagger from a Retrofit builder, an OkHttp client builder and shared
 * preferences. Each get call pulls one value from each provider and hands them to newInstance. No
 * instance is cached here, so whether the repository is reused depends on the scope the component
 * applies. newInstance lets callers construct the repository directly with values they already
 * hold.
 */
package com.midenia.xsqueezeit;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class PlaylistRepo_Factory implements Factory<PlaylistRepo> {
  private final Provider<Retrofit.Builder> retrofitProvider;

  private final Provider<OkHttpClient.Builder> okHttpClientBuilderProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  public PlaylistRepo_Factory(Provider<Retrofit.Builder> retrofitProvider,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<SharedPreferences> preferencesProvider) {
    this.retrofitProvider = retrofitProvider;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public PlaylistRepo get() {
    return newInstance(retrofitProvider.get(), okHttpClientBuilderProvider.get(), preferencesProvider.get());
  }

  public static PlaylistRepo_Factory create(Provider<Retrofit.Builder> retrofitProvider,
      Provider<OkHttpClient.Builder> okHttpClientBuilderProvider,
      Provider<SharedPreferences> preferencesProvider) {
    return new PlaylistRepo_Factory(retrofitProvider, okHttpClientBuilderProvider, preferencesProvider);
  }

  /**
   * Arguments reach the PlaylistRepo constructor in the same order: Retrofit builder, OkHttp
   * builder, then preferences.
   */
  public static PlaylistRepo newInstance(Retrofit.Builder retrofit,
      OkHttpClient.Builder okHttpClientBuilder, SharedPreferences preferences) {
    return new PlaylistRepo(retrofit, okHttpClientBuilder, preferences);
  }
}
