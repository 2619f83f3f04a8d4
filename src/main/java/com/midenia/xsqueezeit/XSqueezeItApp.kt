/*
 * Application class marked for Hilt, which builds the app-wide singleton dependency graph from it.
 */
package com.midenia.xsqueezeit

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class XSqueezeItApp : Hilt_XSqueezeItApp() {
}
