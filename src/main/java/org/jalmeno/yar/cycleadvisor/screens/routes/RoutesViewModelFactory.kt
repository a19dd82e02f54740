/*
 * Lets a ViewModelProvider build a RoutesViewModel, which needs constructor arguments, by handing
 * it the DAO, preferences manager and Application that the factory holds.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDao

class RoutesViewModelFactory(
    private val dao: CycleAdvisorDao,
    private val preferences: PreferencesManager,
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True for RoutesViewModel or any supertype of it; any other requested class ends in
        // IllegalArgumentException.
        if (modelClass.isAssignableFrom(RoutesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RoutesViewModel(dao, preferences, application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
