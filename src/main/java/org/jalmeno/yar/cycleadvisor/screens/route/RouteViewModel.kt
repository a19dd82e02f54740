/*
 * Drives the screen for one stored route. It loads the route from the DAO as LiveData and opens
 * its GPX track in OsmAnd for viewing or navigation. It also fetches nearby objects for the
 * track's bounding box from the server, and the network callback stores each one through the DAO.
 * Navigation later reads the objects in that box back from the DAO to place them as map points.
 * Problems reach the screen through event LiveData that the screen resets, and all coroutines
 * share one job that ends in onCleared.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import android.app.Application
import androidx.core.text.HtmlCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDao
import org.jalmeno.yar.cycleadvisor.database.NearbyObject
import org.jalmeno.yar.cycleadvisor.database.Route
import org.jalmeno.yar.cycleadvisor.database.categoriesAsString
import org.jalmeno.yar.cycleadvisor.network.NetworkClient
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RouteViewModel(
        private val dao: CycleAdvisorDao,
        private val preferences: PreferencesManager,
        private val osmAndManager: OsmAndManager,
        application: Application,
        routeId: Long
): AndroidViewModel(application) {
    /**
     * Parent of every coroutine in uiScope; cancelling it in onCleared stops pending database
     * reads and writes.
     */
    private val viewModelJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    /**
     * The actions below read route.value!!, so they must be called only after this LiveData has
     * delivered a route.
     */
    val route: LiveData<Route> = dao.retrieveRoute(routeId)

    /**
     * Percent done: 10 once the request is queued, then one step per received object, and 100 on
     * finish, error answer or failure.
     */
    private val _loadingNearbyObjectsProgress = MutableLiveData<Int>(0)
    val loadingNearbyObjectsProgress: LiveData<Int> get() = _loadingNearbyObjectsProgress

    /**
     * Set true to signal the screen, then set back to false by onOsmAndNotInitializedCompleted, so
     * a handled event is not shown again.
     */
    private val _eventOsmAndNotInitialized = MutableLiveData<Boolean>(false)
    val eventOsmAndNotInitialized: LiveData<Boolean> get() = _eventOsmAndNotInitialized

    private val _eventNoGpxFile = MutableLiveData<Boolean>(false)
    val eventNoGpxFile: LiveData<Boolean> get() = _eventNoGpxFile

    val isOsmAndInitialized get() = osmAndManager.isInitialized()

    /**
     * Checks the file at the route's gpxPath on disk; a missing file raises eventNoGpxFile or
     * makes the loaders return early.
     */
    private fun isGpxTrackExists() : Boolean {
        val gpxPath = route.value!!.gpxPath
        return File(gpxPath).exists()
    }

    fun showRouteOnMap() {
        if (!isGpxTrackExists())
            _eventNoGpxFile.value = true
        else if (osmAndManager.isInitialized()) {
            val gpxPath = route.value!!.gpxPath
            osmAndManager.showGpxTrack(gpxPath, route.value!!.name)
        }
        else
            _eventOsmAndNotInitialized.value = true
    }

    fun startRouteNavigation() {
        if (!isGpxTrackExists())
            _eventNoGpxFile.value = true
        else if (osmAndManager.isInitialized()) {
            osmAndManager.navigateGpxTrack(route.value!!.gpxPath)

            // Map points come from the database, so only objects stored earlier by
            // loadNearbyObjects appear.
            if (preferences.showNearbyObjects()) {
                addNearbyObjectsOnMap()
                App.LocationService.startService()
            }
        }
        else
            _eventOsmAndNotInitialized.value = true
    }

    /**
     * Returns silently when there is no track file or box; the answer is handled later by the
     * callback from createNearbyObjectsCallback.
     */
    fun loadNearbyObjects() {
        if (!isGpxTrackExists()) return

        // A track without points has no box, and nothing is loaded for it.
        val rect = osmAndManager.retrieveTrackRectangle(route.value!!.gpxPath) ?: return
        val service = NetworkClient.cycleAdvisorService
        service.loadNearbyObjects(createRequestHeader(), rect.fromLat, rect.fromLon, rect.tillLat, rect.tillLon)
                .enqueue(createNearbyObjectsCallback())

        _loadingNearbyObjectsProgress.value = 10
    }

    private fun addNearbyObjectsOnMap() {
        if (!isGpxTrackExists()) return
        val trackRect = osmAndManager.retrieveTrackRectangle(route.value!!.gpxPath) ?: return

        // The query runs on the IO dispatcher, then the points are added on the main thread once
        // it returns.
        uiScope.launch {
            val objects = retrieveNearbyObjects(trackRect)
            for (obj in objects) {
                osmAndManager.addMapPoint(obj.id, obj.name, obj.description, obj.categoriesAsString(),
                        obj.latitude, obj.longitude)
            }
        }
    }

    private suspend fun retrieveNearbyObjects(trackRect: TrackRectangle): List<NearbyObject> {
        return withContext(Dispatchers.IO) {
            dao.retrieveNearbyObjectsForArea(trackRect.fromLat, trackRect.fromLon, trackRect.tillLat,
                    trackRect.tillLon)
        }
    }

    fun saveRouteIdToNotShowNotificationAboutNearbyObjects(routeId: Long) {
        preferences.saveRouteIdDoNotShowObjectsNotification(routeId)
    }

    /**
     * Sends the stored auth token and the device language code, such as en.
     */
    private fun createRequestHeader() = hashMapOf(
            "Authorization" to preferences.getAuthToken(),
            "Accept-Language" to Locale.getDefault().language)

    private fun createNearbyObjectsCallback() = object : Callback<String> {
        override fun onFailure(call: Call<String>, t: Throwable) {
            _loadingNearbyObjectsProgress.value = 100
        }

        override fun onResponse(call: Call<String>, response: Response<String>) {
            // An error answer ends the loading like a failure does.
            if (!response.isSuccessful) {
                _loadingNearbyObjectsProgress.value = 100
                return
            }
            val responseObj: JSONObject = JSONObject(response.body().toString())
            val objects = responseObj.getJSONArray("tourism_objects")

            // Spreads the remaining 90 points over the objects: with 3 objects the step is 30 and
            // progress reaches 100; with 7 it is 12, reaching 94 before being set to 100. An empty
            // array uses 1 to avoid dividing by zero.
            var progressStep: Int = 90 / (if (objects.length() == 0) 1 else objects.length())

            for (i in 0 until objects.length()) {
                // Progress grows before each insert finishes, since inserts run as separate
                // coroutines.
                _loadingNearbyObjectsProgress.value = _loadingNearbyObjectsProgress.value?.plus(progressStep)
                val obj = objects.get(i) as JSONObject
                insertNearbyObjectToDatabase(parseNearbyObjectFromJSON(obj))
            }
            _loadingNearbyObjectsProgress.value = 100

            // User has uploaded nearby objects for this route
            saveRouteIdToNotShowNotificationAboutNearbyObjects(route.value!!.id)
        }
    }

    /**
     * Each insert is its own coroutine in uiScope, writing on the IO dispatcher, so it is dropped
     * if the model is cleared first.
     */
    private fun insertNearbyObjectToDatabase(obj: NearbyObject) {
        uiScope.launch {
            withContext(Dispatchers.IO) {
                dao.insertNearbyObject(obj)
            }
        }
    }

    /**
     * Reads id, name, lat, long, an HTML description turned into plain text, and the names from
     * the categories array; [{"name":"Park"},{"name":"Museum"}] gives [Park, Museum]. A missing
     * key throws JSONException.
     */
    private fun parseNearbyObjectFromJSON(objectJson: JSONObject): NearbyObject {
        val objectCategorySet = objectJson.getJSONArray("categories")
        val objectCategories = arrayListOf<String>()
        for (i in 0 until objectCategorySet.length()) {
            val objectCategory = objectCategorySet.getJSONObject(i).getString("name")
            objectCategories.add(objectCategory)
        }
        return NearbyObject(
                objectJson.getLong("id"),
                objectJson.getString("name"),
                HtmlCompat.fromHtml(objectJson.getString("description"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString(),
                objectCategories,
                objectJson.getDouble("lat"),
                objectJson.getDouble("long")
        )
    }

    override fun onCleared() {
        super.onCleared()
        viewModelJob.cancel()
    }

    fun onOsmAndNotInitializedCompleted() {
        _eventOsmAndNotInitialized.value = false
    }

    fun onNoGpxFileCompleted() {
        _eventNoGpxFile.value = false
    }

}
