/*
 * Creates fragments from injected providers keyed by fragment class, falling back to
 * FragmentFactory's default instantiation when no provider matches.
 */
package com.midenia.xsqueezeit.ui.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
open class TestFragmentFactory @Inject constructor(
    private val providerMap: @JvmSuppressWildcards Map<Class<out Fragment>, Provider<Fragment>>)
    : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        val fragmentClass = loadFragmentClass(classLoader, className)

        val fragment =
            (providerMap[fragmentClass] ?:
            providerMap.entries.find {
                // Without an exact key, the first entry whose key is the requested class or a
                // subclass of it is used, in the map's iteration order.
                fragmentClass.isAssignableFrom(it.key)
            }?.value)?.get()

        // Support fragments with default constructors
        return fragment ?: super.instantiate(classLoader, className)
    }
}
