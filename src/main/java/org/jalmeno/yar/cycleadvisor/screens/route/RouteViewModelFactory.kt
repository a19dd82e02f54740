/*
 * Builds RouteViewModel from the DAO, preferences, OsmAndManager, application and route id it
 * holds, so a ViewModelProvider can create a model that needs constructor arguments.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDao
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager

class RouteViewModelFactory(
        private val dao: CycleAdvisorDao,
        private val preferences: PreferencesManager,
        private val osmAndManager: OsmAndManager,
        private val application: Application,
        private val routeId: Long
): ViewModelProvider.Factory {
    /**
     * Returns a new RouteViewModel when the requested class is RouteViewModel or one of its
     * supertypes; any other class throws IllegalArgumentException.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(RouteViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RouteViewModel(dao, preferences, osmAndManager, application, routeId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
