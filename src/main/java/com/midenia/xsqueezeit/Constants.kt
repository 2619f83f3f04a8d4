package com.midenia.xsqueezeit

object Constants {
    /**
     * Delay in milliseconds.
     */
    const val SEARCH_TIME_DELAY = 300L
}
