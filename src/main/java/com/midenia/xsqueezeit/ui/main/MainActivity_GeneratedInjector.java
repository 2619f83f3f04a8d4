/*
 * Declares the injection hook that fills an existing MainActivity's dependencies.
 */
package com.midenia.xsqueezeit.ui.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
