/*
 * Lets an activity fetch the injected AppFragmentFactory from its Hilt activity component, as
 * BaseActivity does.
 */
package com.midenia.xsqueezeit.ui.main

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent

@EntryPoint
@InstallIn(ActivityComponent::class)
interface AppFragmentFactoryEntryPoint {
    fun getFragmentFactory(): AppFragmentFactory
}
