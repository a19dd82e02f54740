/*
 * Builds the navigation action from the preferences screen to the login screen; the private
 * constructor leaves the companion's factory as the only entry point.
 */
package org.jalmeno.yar.cycleadvisor.screens.preferences

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import org.jalmeno.yar.cycleadvisor.R

class PreferencesFragmentDirections private constructor() {
  companion object {
    fun actionPreferencesFragmentToLoginFragment3(): NavDirections =
        ActionOnlyNavDirections(R.id.action_preferencesFragment_to_loginFragment3)
  }
}
