/*
 * Supplies coroutine dispatchers through overridable methods. Each default returns the matching
 * Dispatchers instance, so an implementation can swap any of them.
 */
package com.midenia.xsqueezeit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface DispatcherProvider {
    fun main(): CoroutineDispatcher = Dispatchers.Main
    fun default(): CoroutineDispatcher = Dispatchers.Default
    fun io(): CoroutineDispatcher = Dispatchers.IO
    fun unconfined(): CoroutineDispatcher = Dispatchers.Unconfined
}
