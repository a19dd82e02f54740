/*
 * Builds the navigation directions used by the routes screen: one action carries a route id and
 * title to the route screen in a Bundle, the other goes to the preferences screen with no
 * arguments. The private constructor leaves the companion functions as the only way to get them.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import org.jalmeno.yar.cycleadvisor.R

class RoutesFragmentDirections private constructor() {
  private data class ActionRoutesFragmentToRouteFragment(
    val routeId: Long,
    val title: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_routesFragment_to_routeFragment

    /**
     * Builds a new Bundle on each read, under the keys routeId and title, which are what the
     * destination receives.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("routeId", this.routeId)
        result.putString("title", this.title)
        return result
      }
  }

  companion object {
    fun actionRoutesFragmentToRouteFragment(routeId: Long, title: String): NavDirections =
        ActionRoutesFragmentToRouteFragment(routeId, title)

    fun actionRoutesFragmentToPreferencesFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_routesFragment_to_preferencesFragment)
  }
}
