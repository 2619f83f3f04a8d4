// Stand-in for the MoPub ad SDK, which is not available here; loads no ads.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel {
        /**
         * Only NONE; the real LogLevel also has DEBUG and INFO.
         */
        NONE
    }
}
