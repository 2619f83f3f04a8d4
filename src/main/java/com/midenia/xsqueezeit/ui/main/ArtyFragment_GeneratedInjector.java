/*
 * Declares the injection hook that fills an existing ArtyFragment's dependencies.
 */
package com.midenia.xsqueezeit.ui.main;

public interface ArtyFragment_GeneratedInjector {
  void injectArtyFragment(ArtyFragment artyFragment);
}
