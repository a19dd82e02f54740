/*
 * Keeps the local route database in step with the server's list of the user's own and favorite
 * routes, and tells the screen through one-shot LiveData flags when loading or image downloading
 * has finished. A refresh runs as a chain: owned routes are fetched, parsed, inserted and pruned,
 * and only then are favorites fetched the same way. The favorites step records the refresh time,
 * prunes stale notification preferences and raises the loading-finished flag.
 * loadRoutesUpdateTimestamp compares the server's last change time with that stored time and
 * restarts the chain only when the server is newer. All database work runs on the IO dispatcher
 * inside uiScope, which is cancelled when the ViewModel is cleared.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.app.Application
import android.text.Html

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jalmeno.yar.cycleadvisor.ConnectionViewModel
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDao
import org.jalmeno.yar.cycleadvisor.database.Route
import org.jalmeno.yar.cycleadvisor.network.NetworkClient
import org.jalmeno.yar.cycleadvisor.network.NoConnectivityException
import org.jalmeno.yar.cycleadvisor.network.RouteDownloadManager
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself as the download manager's listener so that onDownloadingFinished can raise the
 * image flag.
 */
class RoutesViewModel(
    private val dao: CycleAdvisorDao,
    private val preferences: PreferencesManager,
    application: Application
) : ConnectionViewModel(application), RouteDownloadManager.ImageDownloadingListener {

    /**
     * Parent of every coroutine launched here; cancelling it in onCleared stops database work
     * still pending for a cleared screen.
     */
    private val viewModelJob = Job()
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    /**
     * The auth token is read once at construction, so a token changed later is not seen by this
     * manager.
     */
    private val routeDownloadManager = RouteDownloadManager(
        application,
        preferences.getAuthToken(),
        this
    )

    /**
     * The screen observes these database queries directly; the network code only writes rows, and
     * the lists update from the database.
     */
    val favoriteRoutes = dao.retrieveFavoriteRoutes()
    val ownRoutes = dao.retrieveOwnRoutes()

    /**
     * One-shot flag: set to true when a load ends, whether it succeeded or failed, and reset
     * through onRoutesLoadingFinishCompleted so the event is not handled twice.
     */
    private val _eventRoutesLoadingFinish = MutableLiveData(false)
    val eventRoutesLoadingFinish: LiveData<Boolean>
        get() = _eventRoutesLoadingFinish

    private val _eventImagesDownloadingFinish = MutableLiveData(false)
    val eventImagesDownloadingFinish: LiveData<Boolean>
        get() = _eventImagesDownloadingFinish

    /**
     * Always starts with owned routes; favorites are requested only after owned routes succeed.
     */
    fun startRoutesLoading() {
        loadUserOwnRoutes()
    }

    fun onRoutesLoadingFinishCompleted() {
        _eventRoutesLoadingFinish.value = false
    }

    fun onImagesDownloadingFinishCompleted() {
        _eventImagesDownloadingFinish.value = false
    }

    private fun loadFavoriteRoutes() {
        NetworkClient.cycleAdvisorService.favoritesTracks(createRequestHeader())
            .enqueue(createRoutesCallback(RouteTypesAdapter.RouteTypes.FAVORITE))
    }

    private fun loadUserOwnRoutes() {
        NetworkClient.cycleAdvisorService.ownedTracks(createRequestHeader(), preferences.getUserId())
            .enqueue(createRoutesCallback(RouteTypesAdapter.RouteTypes.MY))
    }

    /**
     * Failures and non-success responses are ignored here, so no flag is raised and nothing
     * reloads.
     */
    fun loadRoutesUpdateTimestamp() {
        NetworkClient.cycleAdvisorService.retrieveTracksUpdateTimestamp(
            createRequestHeader(), preferences.getUserId()
        ).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (!response.isSuccessful) return
                handleUpdatedAtTimestampResponse(response)
            }

            override fun onFailure(call: Call<String>, throwable: Throwable) {}
        })
    }

    /**
     * Accept-Language carries only the language code of the default locale, for example "de" for
     * German, not the region.
     */
    private fun createRequestHeader(): HashMap<String, String> {
        return hashMapOf(
            "Authorization" to preferences.getAuthToken(),
            "Accept-Language" to Locale.getDefault().language
        )
    }

    private fun createRoutesCallback(routeType: RouteTypesAdapter.RouteTypes): Callback<String> {
        return object : Callback<String> {
            override fun onFailure(call: Call<String>, throwable: Throwable) {
                // A timeout and an unknown host both raise the timeout event, and any other
                // failure raises neither connection event.
                if (throwable is NoConnectivityException) _eventNoInternetConnection.value = true
                if (throwable is SocketTimeoutException || throwable is UnknownHostException ) _eventTimeoutConnection.value = true
                // Raised on every failure so the screen stops waiting even though no routes
                // arrived.
                _eventRoutesLoadingFinish.value = true
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (!response.isSuccessful) {
                    _eventRoutesLoadingFinish.value = true
                    return
                }

                handleRoutesLoadingResponse(response, routeType)
            }
        }
    }

    private fun handleRoutesLoadingResponse(
        response: Response<String>,
        routeType: RouteTypesAdapter.RouteTypes
    ) {
        // Each entry is parsed and queued for insertion before pruning, so routes the server still
        // lists are written again with fresh data.
        val routes = JSONObject("${response.body()}").getJSONArray("tracks")
        for (index in 0 until routes.length()) {
            insertRouteToDatabase(parseRouteFromJSON(routes.getJSONObject(index)))
        }
        clearLocalRoutes(routes, routeType)

        // MY is the first step of the chain, so it hands over to favorites; the second step closes
        // the refresh.
        if (routeType == RouteTypesAdapter.RouteTypes.MY) {
            loadFavoriteRoutes()
        } else {
            preferences.saveRoutesUpdateTimestamp(DateTime.now().millis)
            updateRoutesIdsNotShowNotification()
            _eventRoutesLoadingFinish.value = true
        }
    }

    private fun handleUpdatedAtTimestampResponse(response: Response<String>) {
        val json = JSONObject("${response.body()}")

        // With no updatedAt the server has no routes, so local ones are wiped and the stored time
        // becomes -1, one millisecond before the epoch, which any later server time will beat.
        if (!json.has("updatedAt")) {
            deleteAllRoutes()
            preferences.saveRoutesUpdateTimestamp(-1)
            return
        }

        val routesUpdateTimestampInDatabase =
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
                .parseLocalDateTime(json.getString("updatedAt"))
                .toDateTime(DateTimeZone.UTC)

        // The stored millis are read as UTC; the server string is also taken as UTC, so
        // "2024-05-01 10:00:00" is compared against that instant.
        val routesUpdateTimestampInPreferences =
            DateTime(preferences.getRoutesUpdateTimestamp()).toDateTime(DateTimeZone.UTC)

        // Reload routes only when the server data is newer than the last local update
        if (routesUpdateTimestampInDatabase.isAfter(routesUpdateTimestampInPreferences)) {
            startRoutesLoading()
        }
    }

    private fun deleteAllRoutes() {
        uiScope.launch {
            withContext(Dispatchers.IO) {
                dao.deleteAllRoutes()
            }
        }
    }

    /**
     * Drops a route id from the "do not show objects notification" set once that route no longer
     * exists locally, so the set does not grow with deleted routes.
     */
    private fun updateRoutesIdsNotShowNotification() {
        uiScope.launch {
            withContext(Dispatchers.IO) {
                val routeIds = dao.retrieveRouteIds()

                preferences.getRouteIdsDoNotShowObjectsNotification().forEach { routeId ->
                    if (!routeIds.contains(routeId)) {
                        preferences.removeRouteIdsDoNotShowObjectsNotification(routeId)
                    }
                }
            }
        }
    }

    /**
     * Deletes local routes of this type that the server no longer lists; for server ids [4, 7] and
     * local ids [4, 5, 7], route 5 is removed, and an empty server array removes every local route
     * of the type.
     */
    private fun clearLocalRoutes(serverRoutes: JSONArray, routeType: RouteTypesAdapter.RouteTypes) {
        uiScope.launch {
            withContext(Dispatchers.IO) {
                // The query takes 1 for owned and 2 for favorites, that is the enum ordinal plus
                // one, so reordering RouteTypes changes which stored routes are matched.
                val localRouteIds = dao.retrieveRouteIdsForRouteType(routeType.ordinal + 1)
                val serverRouteIds = mutableListOf<Long>()

                for (index in 0 until serverRoutes.length()) {
                    val routeId = serverRoutes.getJSONObject(index).getLong("id")
                    serverRouteIds.add(routeId)
                }

                for (localRouteId in localRouteIds) {
                    if (!serverRouteIds.contains(localRouteId)) {
                        dao.deleteRouteById(localRouteId)
                    }
                }
            }
        }
    }

    /**
     * "[3,4,5]" becomes [3, 4, 5]; a missing key or "[]" gives an empty list.
     */
    private fun getBestTimeOfYearFromJson(routeJson: JSONObject): List<Int> {
        var bestTimeOfYearString = "[]"
        var bestTimeOfYear = emptyList<Int>()

        if (routeJson.has("best_time_of_year")) {
            bestTimeOfYearString = routeJson.getString("best_time_of_year")
        }

        if (bestTimeOfYearString != "[]") {
            bestTimeOfYear = bestTimeOfYearString
                .removeSurrounding("[", "]")
                .split(",")
                .map { it.toInt() }
        }

        return bestTimeOfYear
    }

    private fun parseRouteFromJSON(routeJson: JSONObject): Route {
        // The returned paths are stored in the Route; completion of the image downloads is
        // reported separately through onDownloadingFinished.
        val gpxPath = routeDownloadManager.downloadRouteGpxFile(routeJson.getLong("id"))
        val imagePath = routeDownloadManager.downloadRouteImage(
            routeJson.getLong("id"),
            routeJson.getJSONArray("images")
        )

        // Newlines become <br /> before HTML parsing, which would otherwise collapse them, so line
        // breaks survive in the plain text.
        val fullDescription = Html.fromHtml(
            routeJson.getString("description")
                .replace("\n", "<br />")
        ).toString()

        return Route(
            id = routeJson.getLong("id"),
            name = routeJson.getString("name"),
            description = fullDescription,
            official = routeJson.getBoolean("official"),
            lengthInMeters = routeJson.optDouble("length_in_meters", -1.0),
            duration = routeJson.optDouble("duration", -1.0),
            difficulty = routeJson.optInt("difficulty", -1),
            bestTimeOfYear = getBestTimeOfYearFromJson(routeJson),
            favorite = routeJson.getBoolean("favorite"),
            owned = routeJson.getBoolean("owned"),
            gpxPath = gpxPath,
            imagePath = imagePath,
            updatedAt = routeJson.get("updatedAt").toString()
        )
    }

    private fun insertRouteToDatabase(route: Route) {
        uiScope.launch {
            withContext(Dispatchers.IO) {
                dao.insertRoute(route)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels pending inserts, deletes and preference pruning started through uiScope.
        viewModelJob.cancel()
    }

    /**
     * Called by the download manager through the listener interface; reset with
     * onImagesDownloadingFinishCompleted.
     */
    override fun onDownloadingFinished() {
        _eventImagesDownloadingFinish.value = true
    }
}
