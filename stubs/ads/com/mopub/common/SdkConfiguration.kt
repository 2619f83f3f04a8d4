// Stand-in for the MoPub ad SDK, which is not available here; loads no ads.
package com.mopub.common

import com.mopub.common.logging.MoPubLog

class SdkConfiguration {
    class Builder(adUnitId: String) {
        fun withLogLevel(logLevel: MoPubLog.LogLevel): Builder = this

        fun withLegitimateInterestAllowed(legitimateInterestAllowed: Boolean): Builder = this

        /**
         * Ignores the ad unit and options; the real builder keeps them.
         */
        fun build(): SdkConfiguration = SdkConfiguration()
    }
}
