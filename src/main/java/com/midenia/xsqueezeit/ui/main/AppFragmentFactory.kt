package com.midenia.xsqueezeit.ui.main

import androidx.fragment.app.Fragment
import javax.inject.Inject
import javax.inject.Provider

/**
 * The fragment factory the app installs: builds fragments through their injected constructors.
 */
class AppFragmentFactory @Inject constructor(
    providerMap: @JvmSuppressWildcards Map<Class<out Fragment>, Provider<Fragment>>)
    : TestFragmentFactory(providerMap)
