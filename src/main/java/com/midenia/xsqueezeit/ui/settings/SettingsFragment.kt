/*
 * Builds the settings screen from an XML preference resource and attaches listeners that check or
 * react to each edit before it is stored. Turning the controls notification on starts the
 * foreground service, and turning it off sends a removal request to the controls receiver. The
 * server address must be non-empty and the web port must be a number from 0 to 65535. The contact
 * entry shows the version in its title and keeps its intent only when some activity can handle it.
 */
package com.midenia.xsqueezeit.ui.settings

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.midenia.xsqueezeit.ControlsReceiver
import com.midenia.xsqueezeit.ControlsService
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.SeekBarPreference

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // The listener sets the switch state itself and then returns true, so the framework also
        // saves the new value.
        findPreference<SwitchPreferenceCompat>(KEY_PREF_SHOW_CONTROLS_NOTIFICATION)?.setOnPreferenceChangeListener { preference, newValue ->
            (preference as SwitchPreferenceCompat).isChecked = newValue as Boolean
            if (newValue) {
                // On API 26 and later this calls startForegroundService, and on older versions it
                // calls plain startService.
                ContextCompat.startForegroundService(requireContext(), Intent(requireContext(), ControlsService::class.java))
            } else {
                // Ask the controls receiver to remove the foreground service.
                PendingIntent.getBroadcast(
                    requireContext(), 1,
                    Intent(requireContext(), ControlsReceiver::class.java).putExtra("service", "remove"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ).send()
            }
            true
        }

        val hideAdsPreference = findPreference<SwitchPreferenceCompat>(KEY_PREF_HIDE_ADS)

        // Data Refresh Delay.

        val refreshDelay = findPreference<SeekBarPreference>(KEY_PREF_REFRESH_DELAY)
        // Every delay the seek bar reports is accepted without any check.
        refreshDelay?.setOnPreferenceChangeListener { _, _ ->
            true
        }

        // Connection settings.

        findPreference<EditTextPreference>(KEY_PREF_SERVER_IP)?.setOnPreferenceChangeListener { _, newValue ->
            (newValue as String).isNotEmpty()
        }

        val serverWebPortPreference = findPreference<EditTextPreference>(KEY_PREF_SERVER_WEB_PORT)
        // A numeric keyboard keeps typing to digits, but any value still has to pass isPortValid
        // below.
        serverWebPortPreference
            ?.setOnBindEditTextListener { editText ->
                editText.inputType =
                    InputType.TYPE_CLASS_NUMBER
            }
        // Returning false rejects the edit and keeps the old value, e.g. "70000" or "80a" is
        // refused while "9000" is saved.
        serverWebPortPreference
            ?.setOnPreferenceChangeListener { _, newValue ->
                isPortValid(newValue as String)
            }


        // Application version and contact.

        val contactUsPreference =
            preferenceManager.findPreference<Preference>(KEY_PREF_CONTACT)

        // The version name is put into the formatted version string, so the version appears as the
        // entry's title.
        contactUsPreference?.title = getString(
            R.string.version,
            getString(R.string.versionName)
        )

        // resolveActivity returns null when no installed app can handle the contact intent.
        if (activity != null) {
            val resolvedActivity = if (contactUsPreference?.intent != null) {
                contactUsPreference.intent?.resolveActivity(requireActivity().packageManager)
            } else {
                null
            }

            if (resolvedActivity != null) {
                contactUsPreference?.intent?.putExtra(
                    Intent.EXTRA_SUBJECT, getString(R.string.app_name)
                            + " "
                            + getString(R.string.versionName)
                )
                // Returning here keeps the intent; only the paths below clear it.
                return
            }
        }
        // This is reached when there is no activity or no handler, so tapping the entry does not
        // try to launch an intent that nothing handles.
        contactUsPreference?.intent = null
    }

    /**
     * Check whether a port number supplied by a user is a valid TCP port number.
     */
    private fun isPortValid(portNumber: String?): Boolean {
        // The length and digit checks run before parsing, so at most five digits reach parseInt
        // and it can neither overflow nor throw. Range is 0..65535, e.g. "65535" passes, "65536"
        // fails.
        return portNumber != null
            && portNumber.isNotEmpty()
            && portNumber.length < 6
            && portNumber.all { it.isDigit() }
            && Integer.parseInt(portNumber) >= 0
            && Integer.parseInt(portNumber) <= 65535
    }

    /**
     * These keys are used both to find preferences on this screen and to read the values stored
     * under them.
     */
    companion object {

        // SharedPreferences keys.
        const val KEY_PREF_HIDE_ADS = "hideAds"
        const val KEY_PREF_REFRESH_DELAY = "refreshDelay"
        const val KEY_PREF_SERVER_IP = "serverIP"
        const val KEY_PREF_SERVER_WEB_PORT = "serverWebPort"
        const val KEY_PREF_SERVER_USERNAME = "serverUsername"
        const val KEY_PREF_SERVER_PASSWORD = "serverPassword"
        const val KEY_PREF_SHOW_CONTROLS_NOTIFICATION = "showNotification"
        const val KEY_PREF_VOLUME_INCREMENTS = "volumeIncrements"
        const val KEY_PREF_DOUBLE_TAP = "doubleTap"
        const val KEY_PREF_AUTO_PLAY = "autoPlay"
        const val KEY_PREF_KEEP_SCREEN_ON = "keepScreenOn"
        const val KEY_PREF_CONTACT = "contactUs"

        const val KEY_PREF_DOUBLETAP_SPEED = "doubleTapSpeed"
    }
}
