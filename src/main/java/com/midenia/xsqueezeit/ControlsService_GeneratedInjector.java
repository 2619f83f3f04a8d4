/*
 * Lets a Dagger component fill the injected fields of a ControlsService.
 */
package com.midenia.xsqueezeit;

public interface ControlsService_GeneratedInjector {
  void injectControlsService(ControlsService controlsService);
}
