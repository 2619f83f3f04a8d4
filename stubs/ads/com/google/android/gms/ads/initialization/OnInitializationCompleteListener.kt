// Stand-in for the Google Mobile Ads SDK, which is not available here; loads no ads.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    /**
     * Takes no InitializationStatus, unlike the real listener method.
     */
    fun onInitializationComplete()
}
