/*
 * Lets ViewModelProvider build a PreferencesViewModel, handing it the OsmAnd manager, application
 * and preferences manager that the factory holds.
 */
package org.jalmeno.yar.cycleadvisor.screens.preferences

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager

/**
 * Factory for creating [PreferencesViewModel] with a constructor that takes a [PreferencesManager].
 */
class PreferencesViewModelFactory(
  private val preferences: PreferencesManager,
  private val osmAndManager: OsmAndManager,
  private val application: Application
) : ViewModelProvider.Factory {

  /**
   * The cast is unchecked because T is erased at runtime. The isAssignableFrom check makes it
   * hold.
   */
  @Suppress("unchecked_cast")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    if (modelClass.isAssignableFrom(PreferencesViewModel::class.java)) {
      return PreferencesViewModel(preferences, osmAndManager, application) as T
    }
    // Any other requested class is rejected, so adding a view model needs a new branch.
    throw IllegalArgumentException("Unknown ViewModel class")
  }
}
