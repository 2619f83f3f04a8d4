// Stand-in for the MoPub ad SDK, which is not available here; loads no ads.
package com.mopub.mobileads

/**
 * No constants, so onBannerFailed never gets a code; the real enum has many.
 */
enum class MoPubErrorCode
