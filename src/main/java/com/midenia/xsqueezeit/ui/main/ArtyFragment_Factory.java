/*
 * Supplies ArtyFragment instances to Dagger. get reads a Glide RequestManager from the held
 * provider on each call and hands it to the constructor through newInstance. create and
 * newInstance are static entry points, one for wiring the factory and one for direct construction.
 */
package com.midenia.xsqueezeit.ui.main;

import com.bumptech.glide.RequestManager;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ArtyFragment_Factory implements Factory<ArtyFragment> {
  private final Provider<RequestManager> glideProvider;

  public ArtyFragment_Factory(Provider<RequestManager> glideProvider) {
    this.glideProvider = glideProvider;
  }

  @Override
  public ArtyFragment get() {
    return newInstance(glideProvider.get());
  }

  public static ArtyFragment_Factory create(Provider<RequestManager> glideProvider) {
    return new ArtyFragment_Factory(glideProvider);
  }

  public static ArtyFragment newInstance(RequestManager glide) {
    return new ArtyFragment(glide);
  }
}
