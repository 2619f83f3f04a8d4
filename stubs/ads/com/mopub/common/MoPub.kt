// Stand-in for the MoPub ad SDK, which is not available here; loads no ads.
package com.mopub.common

import android.content.Context

object MoPub {
    @JvmStatic
    fun initializeSdk(context: Context, sdkConfiguration: SdkConfiguration, sdkInitializationListener: SdkInitializationListener?) {
        // Calls back at once; the real SDK initializes asynchronously.
        sdkInitializationListener?.onInitializationFinished()
    }
}
