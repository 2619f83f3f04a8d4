/*
 * Builds the named app string on demand: it keeps providers for the application and context,
 * resolves both inside get, and passes them to the module method, whose result must not be null.
 */
package com.midenia.xsqueezeit.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppModule_ProvideStringFactory implements Factory<String> {
  private final Provider<Application> applicationProvider;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideStringFactory(Provider<Application> applicationProvider,
      Provider<Context> contextProvider) {
    this.applicationProvider = applicationProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    // Both providers are queried on every call and nothing is cached here, so each get calls the
    // module again.
    return provideString(applicationProvider.get(), contextProvider.get());
  }

  public static AppModule_ProvideStringFactory create(Provider<Application> applicationProvider,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideStringFactory(applicationProvider, contextProvider);
  }

  public static String provideString(Application app, Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.provideString(app, context));
  }
}
