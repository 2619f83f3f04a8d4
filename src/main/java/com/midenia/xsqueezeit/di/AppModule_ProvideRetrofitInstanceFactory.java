/*
 * Exposes AppModule.provideRetrofitInstance as a stateless factory; get delegates to the static
 * method, which calls the module each time and throws if it returns null, and create hands out a
 * single instance lazily created by the holder class.
 */
package com.midenia.xsqueezeit.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideRetrofitInstanceFactory implements Factory<Retrofit.Builder> {
  @Override
  public Retrofit.Builder get() {
    return provideRetrofitInstance();
  }

  public static AppModule_ProvideRetrofitInstanceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Retrofit.Builder provideRetrofitInstance() {
    return Preconditions.checkNotNullFromProvides(AppModule.provideRetrofitInstance());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideRetrofitInstanceFactory INSTANCE = new AppModule_ProvideRetrofitInstanceFactory();
  }
}
