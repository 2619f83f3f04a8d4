/*
 * Builds TestFragmentFactory instances for Dagger from a map of fragment classes to fragment
 * providers. get fetches the map from its provider and passes it to newInstance, which calls the
 * constructor. create wraps a map provider in a new factory for wiring.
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
public final class TestFragmentFactory_Factory implements Factory<TestFragmentFactory> {
  private final Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider;

  public TestFragmentFactory_Factory(
      Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider) {
    this.providerMapProvider = providerMapProvider;
  }

  @Override
  public TestFragmentFactory get() {
    // The map is fetched from the provider on every call rather than kept in a field.
    return newInstance(providerMapProvider.get());
  }

  public static TestFragmentFactory_Factory create(
      Provider<Map<Class<? extends Fragment>, Provider<Fragment>>> providerMapProvider) {
    return new TestFragmentFactory_Factory(providerMapProvider);
  }

  public static TestFragmentFactory newInstance(
      Map<Class<? extends Fragment>, Provider<Fragment>> providerMap) {
    return new TestFragmentFactory(providerMap);
  }
}
