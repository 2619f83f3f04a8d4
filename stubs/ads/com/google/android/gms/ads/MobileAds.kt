// Stand-in for the Google Mobile Ads SDK, which is not available here; loads no ads.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener?) {
        // Calls back at once; real initialization completes asynchronously.
        listener?.onInitializationComplete()
    }
}
