/*
 * Backs the preferences screen by forwarding each user action to the preferences manager or the
 * OsmAnd manager. Logout is the only asynchronous step. It runs in a scope bound to the main
 * dispatcher and to this view model's Job, and the work itself moves to the IO dispatcher. Once
 * onCleared cancels that Job, coroutines launched in the scope are cancelled. The preferences
 * manager is internal so the screen can read saved values directly.
 */
package org.jalmeno.yar.cycleadvisor.screens.preferences

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndPackages

class PreferencesViewModel(
    internal val preferences: PreferencesManager,
    private val osmAndManager: OsmAndManager,
    application: Application
) : AndroidViewModel(application) {
  private val viewModelJob = Job()
  private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

  /**
   * Switching the option off stops the location service before the flag is saved. Switching it on
   * only saves the flag here.
   */
  fun switchSearchNearbyObject(checked: Boolean) {
    if (!checked) {
      App.LocationService.stopService()
    }
    preferences.saveShowNearbyObjects(checked)
  }

  fun saveNearbyObjectsRadius(radius: Int) {
    preferences.saveNearbyObjectsRadius(radius)
  }

  fun logout() {
    // The caller is not told when this finishes. The tables are cleared before the preferences,
    // and both steps run off the main thread.
    uiScope.launch {
      withContext(Dispatchers.IO) {
        val db = CycleAdvisorDatabase.getInstance(getApplication())
        db.clearAllTables()
        preferences.clearPreferences()
      }
    }
  }

  /**
   * The checks run in order, so having no OsmAnd apps takes priority over an unset package. A
   * saved package name is resolved to an app name only when it is nonempty.
   */
  fun currentOsmAndVersionName() = when {
    osmAndManager.hasNoOsmAndApps() -> App.StringsRes[R.string.osmand_is_not_chosen]
    preferences.getOsmAndPackage().isEmpty() -> App.StringsRes[R.string.osmand_is_not_configured]
    else -> OsmAndPackages.from(preferences.getOsmAndPackage()).appName(getApplication())
  }

  fun countOfInstalledOsmAndApps() = osmAndManager.countOfInstalledOsmAndApps()

  fun showChooseOsmAndDialog(listener: OsmAndManager.OsmAndVersionListener) {
    osmAndManager.showChooseOsmAndDialog(cancellable = true, listener = listener)
  }

  override fun onCleared() {
    super.onCleared()
    viewModelJob.cancel()
  }
}
