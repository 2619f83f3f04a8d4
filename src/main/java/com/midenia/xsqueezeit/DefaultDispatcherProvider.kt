/*
 * Uses DispatcherProvider's default dispatchers without overriding any of them.
 */
package com.midenia.xsqueezeit

class DefaultDispatcherProvider : DispatcherProvider
