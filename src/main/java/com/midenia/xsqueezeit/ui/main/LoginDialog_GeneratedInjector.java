/*
 * Declares the injection hook that fills an existing LoginDialog's dependencies.
 */
package com.midenia.xsqueezeit.ui.main;

public interface LoginDialog_GeneratedInjector {
  void injectLoginDialog(LoginDialog loginDialog);
}
