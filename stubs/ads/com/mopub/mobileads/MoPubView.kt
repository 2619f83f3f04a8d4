// Stand-in for the MoPub ad SDK, which is not available here; loads no ads.
package com.mopub.mobileads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MoPubView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var bannerAdListener: BannerAdListener? = null

    fun setAdUnitId(adUnitId: String) {
    }

    /**
     * Empty: no banner is requested and bannerAdListener never fires, unlike MoPub.
     */
    fun loadAd() {
    }

    fun destroy() {
    }

    interface BannerAdListener {
        fun onBannerLoaded(banner: MoPubView)
        fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode)
        fun onBannerClicked(banner: MoPubView)
        fun onBannerExpanded(banner: MoPubView)
        fun onBannerCollapsed(banner: MoPubView)
    }
}
