/*
 * Registers PlaylistViewModel with Dagger under its fully qualified class name. BindsModule puts
 * the view model into a string-keyed ViewModel map, and KeyModule adds the same name to a set of
 * strings. Both modules use the identical string, so the set entry names the map entry. The outer
 * class only groups the two modules and cannot be instantiated.
 */
package com.midenia.xsqueezeit.ui.main;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PlaylistViewModel_HiltModules {
  private PlaylistViewModel_HiltModules() {
  }

  @dagger.Module
  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.midenia.xsqueezeit.ui.main.PlaylistViewModel")
    public abstract ViewModel binds(PlaylistViewModel vm);
  }

  @dagger.Module
  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.midenia.xsqueezeit.ui.main.PlaylistViewModel";
    }
  }
}
