/*
 * Base for activities injected through Hilt. It exposes the main layout binding, inflated on first
 * use, and installs the injected fragment factory so that restored fragments are rebuilt through
 * their injected constructors.
 */
package com.midenia.xsqueezeit.ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.midenia.xsqueezeit.databinding.MainActivityBinding
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.EntryPointAccessors

@AndroidEntryPoint(AppCompatActivity::class)
open class BaseActivity : Hilt_BaseActivity() {

    val binding: MainActivityBinding by lazy { MainActivityBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate, which restores fragments through it.
        supportFragmentManager.fragmentFactory = EntryPointAccessors
            .fromActivity(this, AppFragmentFactoryEntryPoint::class.java).getFragmentFactory()
        super.onCreate(savedInstanceState)
    }
}
