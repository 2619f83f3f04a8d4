// Stand-in for the AppLovin ad SDK, which is not available here; loads no ads.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    val settings = AppLovinSdkSettings()

    fun initializeSdk(listener: SdkInitializationListener?) {
        // Calls back at once; the real SDK initializes asynchronously.
        listener?.onSdkInitialized()
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    companion object {
        private val instance = AppLovinSdk()

        @JvmStatic
        fun getInstance(context: Context?): AppLovinSdk = instance
    }
}

class AppLovinSdkSettings {
    fun setInitializationAdUnitIds(adUnitIds: List<String>) {
    }
}
