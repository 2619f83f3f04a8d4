/*
 * Supplies the dispatcher provider from AppReplaceableModule's shared INSTANCE; get and the static
 * method both call it and reject a null result.
 */
package com.midenia.xsqueezeit.di;

import com.midenia.xsqueezeit.DispatcherProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppReplaceableModule_ProvideDispatcherProviderFactory implements Factory<DispatcherProvider> {
  @Override
  public DispatcherProvider get() {
    return provideDispatcherProvider();
  }

  public static AppReplaceableModule_ProvideDispatcherProviderFactory create() {
    // The holder class is initialised on first use, so the single factory instance is created
    // lazily and thread-safely by class loading.
    return InstanceHolder.INSTANCE;
  }

  public static DispatcherProvider provideDispatcherProvider() {
    return Preconditions.checkNotNullFromProvides(AppReplaceableModule.INSTANCE.provideDispatcherProvider());
  }

  private static final class InstanceHolder {
    private static final AppReplaceableModule_ProvideDispatcherProviderFactory INSTANCE = new AppReplaceableModule_ProvideDispatcherProviderFactory();
  }
}
