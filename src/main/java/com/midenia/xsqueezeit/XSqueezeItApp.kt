package com.midenia.xsqueezeit

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class XSqueezeItApp : Application() {
}
