/*
 * Settings screen built from an XML preference resource. It covers the nearby-objects switch and
 * radius, the choice of OsmAnd version and sign-out. onCreatePreferences builds
 * PreferencesViewModel through its factory before the init methods run, because those methods
 * query it. The fragment listens for changes to the shared preferences from onCreatePreferences
 * until onDestroy and passes the switch and radius values to the view model. Summaries are read
 * back from PreferencesManager or the view model after each change.
 */
package org.jalmeno.yar.cycleadvisor.screens.preferences

import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager

class PreferencesFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var viewModel: PreferencesViewModel

    /**
     * Lazy, so it is only built once the fragment reaches onCreatePreferences and App.context is
     * used.
     */
    private val appPreferenceManager by lazy {
        PreferencesManager(App.context)
    }

    private lateinit var radiusEditTextPreference: EditTextPreference
    private lateinit var osmAndVersionPreference: Preference
    private lateinit var searchNearbyObjectsSwitchPreference: SwitchPreference
    private lateinit var signOutPreference: Preference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.fragment_preferences)
        // The factory receives the same PreferencesManager that this fragment reads from, along
        // with the shared OsmAndManager instance.
        viewModel = ViewModelProvider(
            this, PreferencesViewModelFactory(
                appPreferenceManager,
                OsmAndManager.getInstance(requireActivity(), appPreferenceManager),
                requireActivity().application
            )
        )[PreferencesViewModel::class.java]

        // Only the two keys handled in onSharedPreferenceChanged are expected to change while this
        // listener is registered, until onDestroy.
        val preferences = preferenceScreen.sharedPreferences
        preferences?.registerOnSharedPreferenceChangeListener(this)

        initOsmAndVersionPreference()
        initRadiusEditTextPreference()
        initSearchNearbyObjectsSwitchPreference()
        initSignOutPreference()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            PreferencesManager.SHOW_NEARBY_OBJECTS_KEY -> {
                // Passes the switch's current checked state rather than reading it from
                // sharedPreferences.
                viewModel.switchSearchNearbyObject(searchNearbyObjectsSwitchPreference.isChecked)
            }
            PreferencesManager.NEARBY_OBJECTS_RADIUS_KEY -> {
                // The edit text accepts digits only and OK is disabled while it is blank. Null
                // text saves 0, and a digit string beyond the Int range saves the largest Int.
                viewModel.saveNearbyObjectsRadius(radiusEditTextPreference.text?.let { it.toIntOrNull() ?: Int.MAX_VALUE } ?: 0)
                // Reads the radius back from appPreferenceManager, so it runs after the save.
                updateRadiusSummary()
            }
            else ->
                throw IllegalArgumentException("Incorrect preference key: $key!")
        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so that no change reaches this fragment once it is
        // destroyed.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    private fun initOsmAndVersionPreference() {
        // The "!!" throws if the key is missing from the XML resource.
        osmAndVersionPreference = findPreference("osmand_version")!!
        val osmAndCategory = findPreference<PreferenceCategory>("osmand_category")!!

        // Show category and version preference only if
        // both OsmAnd and OsmAnd+ applications are installed
        osmAndCategory.isVisible = viewModel.countOfInstalledOsmAndApps() == 2
        osmAndVersionPreference.isVisible =
            (viewModel.countOfInstalledOsmAndApps() == 2)

        // Returning true marks the click as handled.
        osmAndVersionPreference.setOnPreferenceClickListener {
            showDialogToChooseOsmAndVersion()
            true
        }

        updateOsmAndVersionSummary()
    }

    private fun showDialogToChooseOsmAndVersion() {
        // The listener refreshes the summary once the user has picked a version in the dialog.
        viewModel.showChooseOsmAndDialog(object : OsmAndManager.OsmAndVersionListener {
            override fun onOsmAndVersionChosen() {
                updateOsmAndVersionSummary()
            }
        })
    }

    private fun initRadiusEditTextPreference() {
        radiusEditTextPreference =
            findPreference(PreferencesManager.NEARBY_OBJECTS_RADIUS_KEY)!!
        // Runs every time the dialog binds its edit text, so the field is configured again each
        // time it opens.
        radiusEditTextPreference.setOnBindEditTextListener { editText ->
            setUpRadiusEditText(editText)
        }
        updateRadiusSummary()
    }

    private fun initSearchNearbyObjectsSwitchPreference() {
        searchNearbyObjectsSwitchPreference =
            findPreference(PreferencesManager.SHOW_NEARBY_OBJECTS_KEY)!!
        // Shows the stored value at startup.
        searchNearbyObjectsSwitchPreference.isChecked = appPreferenceManager.showNearbyObjects()
    }

    private fun initSignOutPreference() {
        signOutPreference = findPreference("sign_out")!!
        signOutPreference.setOnPreferenceClickListener {
            showSignOutDialog()
            true
        }
    }

    private fun showSignOutDialog() {
        AlertDialog
            .Builder(requireActivity())
            .setTitle(R.string.sign_out_dialog_title)
            .setMessage(R.string.sign_out_dialog_message)
            .setPositiveButton(R.string.sign_out) { _, _ ->
                viewModel.logout()
                // Navigates to the login screen only after logout has been called.
                findNavController()
                    .navigate(PreferencesFragmentDirections
                        .actionPreferencesFragmentToLoginFragment3())
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    private fun updateRadiusSummary() {
        // The plural form is chosen by the radius, for example 1 gives the singular and 500 gives
        // the plural of the meters resource.
        radiusEditTextPreference.summary = App.StringsRes.getPlurals(
            R.plurals.meters,
            appPreferenceManager.getNearbyObjectsRadius()
        )
    }

    private fun updateOsmAndVersionSummary() {
        osmAndVersionPreference.summary = viewModel.currentOsmAndVersionName()
    }

    private fun setUpRadiusEditText(editText: EditText) {
        // Prefilled before the watcher is added, so this text does not run afterTextChanged.
        editText.setText(appPreferenceManager.getNearbyObjectsRadius().toString())
        editText.setSingleLine(true)
        // TYPE_CLASS_NUMBER allows digits only, with no sign or decimal point.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // android.R.id.button1 is the dialog's positive button, found through the dialog's
                // root view.
                val buttonOk = editText.rootView
                    .findViewById<Button>(android.R.id.button1)
                buttonOk.isEnabled = !(s == null || s.isBlank())
            }
        })
        // Selecting the whole prefilled value lets new typing replace it.
        editText.selectAll()
    }
}
