/*
 * Builds the argument-free navigation action from the login screen to the routes screen, which is
 * reached only through the companion.
 */
package org.jalmeno.yar.cycleadvisor.screens.login

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import org.jalmeno.yar.cycleadvisor.R

class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToRoutesFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_loginFragment_to_routesFragment)
        }
    }
}
