/*
 * Declares the injection hook that fills an existing PlaylistFragment's dependencies.
 */
package com.midenia.xsqueezeit.ui.main;

public interface PlaylistFragment_GeneratedInjector {
  void injectPlaylistFragment(PlaylistFragment playlistFragment);
}
