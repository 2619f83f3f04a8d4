package com.midenia.xsqueezeit.fastscroll

import androidx.lifecycle.LiveData

/**
 * Returned by FastScrollerBuilder.build(). The scrolling itself is done by the library's
 * FastScroller; isIdle is false while the thumb is dragged and true otherwise.
 */
class FastScroller(val isIdle: LiveData<Boolean>)
