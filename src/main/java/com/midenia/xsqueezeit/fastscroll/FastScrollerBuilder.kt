package com.midenia.xsqueezeit.fastscroll

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import me.zhanghai.android.fastscroll.DefaultAnimationHelper

/**
 * Wraps the library builder. The library shows the popup when a drag starts and hides it when the
 * drag ends, so those two calls drive isIdle.
 */
class FastScrollerBuilder(view: ViewGroup) {
    private val builder = me.zhanghai.android.fastscroll.FastScrollerBuilder(view)
    // Idle until the first drag, so rows are updated right away.
    private val isIdle = MutableLiveData(true)

    init {
        // Set in init, before any of the caller's setters, so build() always uses this helper.
        builder.setAnimationHelper(object : DefaultAnimationHelper(view) {
            override fun showPopup(popupView: View) {
                // super first, so the popup is on screen before observers see isIdle false.
                super.showPopup(popupView)
                // LiveData value must be set on the main thread.
                isIdle.value = false
            }

            override fun hidePopup(popupView: View) {
                super.hidePopup(popupView)
                isIdle.value = true
            }
        })
    }

    fun setThumbDrawable(thumbDrawable: Drawable): FastScrollerBuilder {
        builder.setThumbDrawable(thumbDrawable)
        return this
    }

    fun setTrackDrawable(trackDrawable: Drawable): FastScrollerBuilder {
        builder.setTrackDrawable(trackDrawable)
        return this
    }

    fun build(): FastScroller {
        // The library scroller is not kept; callers get only isIdle.
        builder.build()
        return FastScroller(isIdle)
    }
}
