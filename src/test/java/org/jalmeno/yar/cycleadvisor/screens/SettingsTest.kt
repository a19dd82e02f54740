/*
 * Tests the preferences screen reached from the options menu: the nearby-objects radius editor,
 * the nearby-objects switch, the choice between OsmAnd installs and sign-out. openSettings signs
 * in, opens the screen and returns the live PreferencesFragment. Tests then find preferences by
 * key, click them and read dialogs through ShadowDialog. Assertions check both the preference
 * summaries shown and the values saved in AppTest's preferences.
 */
package org.jalmeno.yar.cycleadvisor.screens

import android.content.DialogInterface
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.screens.preferences.PreferencesFragment
import org.jalmeno.yar.cycleadvisor.service.CycleAdvisorLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    /**
     * Set by openSettings, and later used by the sign-out test to read the destination.
     */
    private lateinit var activity: MainActivity

    private fun openSettings(): PreferencesFragment {
        activity = signedIn()
        shadowOf(activity).clickMenuItem(R.id.settings)
        Host.settle()
        assertEquals(R.id.preferencesFragment, destination(activity))
        // The screen fragment is the primary navigation fragment of the NavHost's child manager,
        // not a direct child of the activity.
        return activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)!!
            .childFragmentManager.primaryNavigationFragment as PreferencesFragment
    }

    /**
     * Casts to the type the caller asks for; !! fails the test at once when the key is missing.
     */
    private fun <T : Preference> PreferencesFragment.preference(key: String): T = findPreference(key)!!

    private fun PreferencesFragment.tap(key: String) {
        preference<Preference>(key).performClick()
        Host.settle()
    }

    @Test
    fun radiusIsEditedInMetres() {
        val settings = openSettings()
        val radius = settings.preference<EditTextPreference>("nearby_objects_radius")
        // The default radius is 100 metres.
        assertEquals("100 meters", radius.summary)
        settings.tap("nearby_objects_radius")
        val dialog = ShadowDialog.getLatestDialog()
        val editor = dialog.findViewById<EditText>(android.R.id.edit)
        assertEquals("100", editor.text.toString())
        assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType)
        val ok = dialog.findViewById<Button>(android.R.id.button1)
        // button1 is the positive button; it is disabled while the field is empty.
        editor.setText("")
        assertFalse(ok.isEnabled)
        editor.setText("1")
        ok.performClick()
        Host.settle()
        assertEquals(1, preferences.getNearbyObjectsRadius())
        // A radius of 1 gives the singular "meter".
        assertEquals("1 meter", radius.summary)
        // More digits than an Int holds: the largest radius.
        settings.tap("nearby_objects_radius")
        ShadowDialog.getLatestDialog().findViewById<EditText>(android.R.id.edit).setText("99999999999")
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        Host.settle()
        // 99999999999 is above Int.MAX_VALUE, 2147483647, which is the value shown.
        assertEquals("2147483647 meters", radius.summary)
    }

    @Test
    fun nearbyObjectsSwitchStartsFromTheSettingAndOffStopsTheService() {
        preferences.saveShowNearbyObjects(false)
        val settings = openSettings()
        // The switch starts from the saved false value, not from a default.
        assertFalse(settings.preference<SwitchPreference>("show_nearby_objects").isChecked)
        settings.tap("show_nearby_objects")
        assertTrue(preferences.showNearbyObjects())
        settings.tap("show_nearby_objects")
        assertFalse(preferences.showNearbyObjects())
        // Switching off also stops the location service.
        assertEquals(CycleAdvisorLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun osmAndVersionIsHiddenAndNotChosenWithoutBothApps() {
        val settings = openSettings()
        // With neither app installed, the category is hidden and nothing is chosen.
        assertFalse(settings.preference<Preference>("osmand_category").isVisible)
        assertEquals("OsmAnd is not chosen", settings.preference<Preference>("osmand_version").summary)
    }

    @Test
    fun osmAndVersionIsChosenWhenBothAppsAreInstalled() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        Host.installOsmAnd(app, "net.osmand.plus", "OsmAnd+")
        val settings = openSettings()
        assertTrue(settings.preference<Preference>("osmand_category").isVisible)
        assertTrue(settings.preference<Preference>("osmand_version").isVisible)
        // With both apps installed the choice is shown but not yet made.
        assertEquals("OsmAnd is not configured", settings.preference<Preference>("osmand_version").summary)
        settings.tap("osmand_version")
        // Item 1 is the second entry, OsmAnd+, which saves the package net.osmand.plus.
        shadowOf(dialogWith("Choose OsmAnd").listView).performItemClick(1)
        Host.settle()
        assertEquals("OsmAnd+", settings.preference<Preference>("osmand_version").summary)
        assertEquals("net.osmand.plus", preferences.getOsmAndPackage())
    }

    @Test
    fun signOutClearsEverythingAndShowsLogin() {
        val settings = openSettings()
        settings.tap("sign_out")
        tapDialogButton("Sign out and delete the stored routes?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.loginFragment, destination(activity))
        // Confirming empties the stored routes, clears the token and resets the user id to -1.
        assertTrue(io { CycleAdvisorDatabase.getInstance(app).cycleAdvisorDao.retrieveRouteIds() }.isEmpty())
        assertTrue(preferences.getAuthToken().isBlank())
        assertEquals(-1, preferences.getUserId())
        // A fresh launch also opens the login screen.
        assertEquals(R.id.loginFragment, destination(launch()))
    }
}
