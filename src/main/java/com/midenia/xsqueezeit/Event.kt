package com.midenia.xsqueezeit

/**
 * Wraps data that is handed out once, such as a LiveData event that must not fire again after a
 * configuration change.
 */
open class Event<out T>(val content: T) {
    private var hasBeenHandled = false

    /**
     * The content the first time it is read, then null.
     */
    val contentIfNotHandled: T?
        get() = if (hasBeenHandled) {
            null
        } else {
            // Marked before returning, so any later read, even from another observer, gets null.
            hasBeenHandled = true
            content
        }
}
