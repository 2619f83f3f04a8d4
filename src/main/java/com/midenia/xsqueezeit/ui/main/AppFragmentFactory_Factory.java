/*
 * Builds AppFragmentFactory instances for Dagger from a map of fragment classes to fragment
 * providers. get fetches the map from its provider and passes it to newInstance, which calls the
 * constructor. create wraps a map provider in a new factory, and newInstance lets callers that
 * already hold the map skip the provider.
 */
package com.midenia.xsqueezeit.ui.main;

import androidx.fragment.app.Fragment;

import dagger.internal.Factory;

import java.util.Map;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AppFragmentFactory_Factory implements Factory<AppFragmentFactory> {
  private final Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider;

  public AppFragmentFactory_Factory(
      Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider) {
    this.providerMapProvider = providerMapProvider;
  }

  @Override
  public AppFragmentFactory get() {
    // The map is fetched from the provider on every call rather than kept in a field.
    return newInstance(providerMapProvider.get());
  }

  public static AppFragmentFactory_Factory create(
      Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider) {
    return new AppFragmentFactory_Factory(providerMapProvider);
  }

  public static AppFragmentFactory newInstance(
      Map<Class<? extends Fragment>, Provider<Fragment>> providerMap) {
    return new AppFragmentFactory(providerMap);
  }
}
