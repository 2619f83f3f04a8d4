/*
 * Supplies EnvironmentStatus to Dagger from the AppReplaceableModule object. create() returns one
 * shared factory, built when the nested holder class is first loaded. get() and the static
 * provideEnvironmentStatus() both ask the module on every call and throw if it returns null.
 */
package com.midenia.xsqueezeit.di;

import com.midenia.xsqueezeit.EnvironmentStatus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppReplaceableModule_ProvideEnvironmentStatusFactory implements Factory<EnvironmentStatus> {
  @Override
  public EnvironmentStatus get() {
    return provideEnvironmentStatus();
  }

  public static AppReplaceableModule_ProvideEnvironmentStatusFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static EnvironmentStatus provideEnvironmentStatus() {
    return Preconditions.checkNotNullFromProvides(AppReplaceableModule.INSTANCE.provideEnvironmentStatus());
  }

  private static final class InstanceHolder {
    private static final AppReplaceableModule_ProvideEnvironmentStatusFactory INSTANCE = new AppReplaceableModule_ProvideEnvironmentStatusFactory();
  }
}
