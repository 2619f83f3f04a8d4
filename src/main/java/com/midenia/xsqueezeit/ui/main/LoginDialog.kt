/*
 * Shows an alert dialog that asks for a username and password for one server and stores them in
 * SharedPreferences under keys ending with that server's URL. The server comes from a JSON
 * argument set by newInstance or, when that is absent, from the stored IP and web port. onAttach
 * takes the host context as the listener. Send saves both fields and passes the server's IP and
 * HTTP port to sendButton, while Cancel only calls cancelButton. Saved values refill the fields
 * and, when present, add a login error message.
 */
package com.midenia.xsqueezeit.ui.main

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.midenia.xsqueezeit.R
import com.midenia.xsqueezeit.models.ServerResult
import com.midenia.xsqueezeit.ui.settings.SettingsFragment
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint(DialogFragment::class)
class LoginDialog @Inject constructor(private val preferences: SharedPreferences)
    : Hilt_LoginDialog() {

    companion object {
        const val TAG = "ServerLogin"

        /**
         * The JSON may be null; it is kept in the arguments bundle so onCreateDialog can read it,
         * and a null value makes that method fall back to the stored server settings.
         */
        fun newInstance(preferences: SharedPreferences, serverResultJson: String?) =
            LoginDialog(preferences).apply {
                arguments = bundleOf("serverResultJson" to serverResultJson)
        }
    }

    private lateinit var editTextUsername: EditText
    private lateinit var editTextPassword: EditText

    interface LoginDialogListener {
        fun sendButton(serverHost: String?, serverPort: String?)
        fun cancelButton()
    }

    lateinit var sendListener: LoginDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        val inflater = activity?.layoutInflater
        val view = inflater?.inflate(R.layout.login_dialog, null)

        val serverResultJson = arguments?.getString("serverResultJson")
        // Without JSON, the server is built from stored settings, with the defaults "localhost"
        // and "9000" that getString returns when a key is missing.
        val serverResult =
            serverResultJson?.let { Gson().fromJson(it, ServerResult::class.java) }
                ?: ServerResult(
                    preferences.getString(SettingsFragment.KEY_PREF_SERVER_IP, "localhost")!!,
                    preferences.getString(SettingsFragment.KEY_PREF_SERVER_WEB_PORT, "9000")!!,
                    null)

        // The title shows the name only when it differs from both URL and IP. A name equal to
        // either gives just serverUrl, while another name, say "Den", gives "Den - " followed by
        // serverUrl.
        val serverDescription =
            when (serverResult.name) {
                serverResult.serverUrl, serverResult.ip -> ""
                else -> "${serverResult.name} - "
            } + serverResult.serverUrl

        builder.setView(view)
            .setTitle(
                getString(
                    R.string.server_login, serverDescription
                )
            )
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                sendListener.cancelButton()
            }
            .setPositiveButton(getString(R.string.send)) { _, _ ->
                preferences.edit()
                    ?.putString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverResult.serverUrl,
                        editTextUsername.text.toString())
                    ?.putString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverResult.serverUrl,
                        editTextPassword.text.toString())
                    ?.apply()
                sendListener.sendButton(serverResult.ip, serverResult.httpPort)
            }

        // display error message, if previous username/password existed
        if ((preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverResult.serverUrl, "") != "") ||
            (preferences.getString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverResult.serverUrl, "") != "")) {
            builder.setMessage(getString(R.string.dialog_error_login))
        }

        // a filter to drop line breaks from the input
        val filter = InputFilter { source, _, _, _, _, _ ->
            source?.let {
                if (source
                        .contains("\n")
                ) source.toString().replace("\n", "")
                else null
            }
        }

        // set input filter for inputs
        editTextUsername = view!!.findViewById(R.id.edit_username)
        editTextUsername.filters = arrayOf(filter)
        editTextPassword = view.findViewById(R.id.edit_password)
        editTextPassword.filters = arrayOf(filter)

        // Prefills from the same keys the Send button writes, and the text passes through the
        // filters set above.
        editTextUsername.setText(
            preferences.getString(SettingsFragment.KEY_PREF_SERVER_USERNAME + serverResult.serverUrl, ""))
        editTextPassword.setText(
            preferences.getString(SettingsFragment.KEY_PREF_SERVER_PASSWORD + serverResult.serverUrl, ""))

        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement the interface, the cast fails, the error is logged
            // and sendListener stays unset.
            sendListener = context as LoginDialogListener
        } catch (e: ClassCastException) {
            Log.e("Exception", "$context must implement LoginDialogListener")
        }
    }
}
