/*
 * Lets a Dagger component fill the injected fields of a ControlsReceiver.
 */
package com.midenia.xsqueezeit;

public interface ControlsReceiver_GeneratedInjector {
  void injectControlsReceiver(ControlsReceiver controlsReceiver);
}
