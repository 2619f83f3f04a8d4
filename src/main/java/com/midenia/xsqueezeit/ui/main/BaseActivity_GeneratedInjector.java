/*
 * Declares the injection hook that fills an existing BaseActivity's dependencies.
 */
package com.midenia.xsqueezeit.ui.main;

public interface BaseActivity_GeneratedInjector {
  void injectBaseActivity(BaseActivity baseActivity);
}
