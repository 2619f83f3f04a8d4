/*
 * Wraps AppModule.provideOkHttpBuilder as a stateless factory: get and the static method both call
 * the module and fail on a null result, and create returns one shared instance built lazily in a
 * holder class.
 */
package com.midenia.xsqueezeit.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideOkHttpBuilderFactory implements Factory<OkHttpClient.Builder> {
  @Override
  public OkHttpClient.Builder get() {
    return provideOkHttpBuilder();
  }

  public static AppModule_ProvideOkHttpBuilderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient.Builder provideOkHttpBuilder() {
    return Preconditions.checkNotNullFromProvides(AppModule.provideOkHttpBuilder());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideOkHttpBuilderFactory INSTANCE = new AppModule_ProvideOkHttpBuilderFactory();
  }
}
