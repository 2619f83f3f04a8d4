package com.midenia.xsqueezeit

object Constants {
    /**
     * Delay in milliseconds; the unit is Long because of the L suffix.
     */
    const val SEARCH_TIME_DELAY = 300L
}
