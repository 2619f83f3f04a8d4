/*
 * Lets a Dagger component inject the fields of the XSqueezeItApp application.
 */
package com.midenia.xsqueezeit;

public interface XSqueezeItApp_GeneratedInjector {
  void injectXSqueezeItApp(XSqueezeItApp xSqueezeItApp);
}
