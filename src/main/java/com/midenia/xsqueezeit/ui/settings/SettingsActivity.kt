/*
 * Hosts SettingsFragment in the settings container and adds an Up button that simply closes the
 * activity.
 */
package com.midenia.xsqueezeit.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.databinding.SettingsActivityBinding

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SettingsActivityBinding.inflate(layoutInflater).root)
        // Only on first creation: after recreation the fragment manager restores the existing
        // SettingsFragment, and replacing it again would build a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, SettingsFragment())
                .commit()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
