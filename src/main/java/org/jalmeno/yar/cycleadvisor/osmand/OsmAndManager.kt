/*
 * Connects the app to an installed OsmAnd app through an AIDL helper, and uses it to show or
 * navigate GPX tracks and to place points on the map. One instance per process is handed out by
 * getInstance, and it records at construction which of the FREE and PLUS packages are installed.
 * init must run before anything else: it reuses the package saved in preferences, or asks the user
 * to install or choose one, then creates the helper and grants OsmAnd read access to files through
 * FileProvider. Each public map method returns silently until isInitialized is true. Helper
 * failures come back through osmandMissing, which retries init and finally shows a dialog that
 * opens OsmAnd's system settings.
 */
package org.jalmeno.yar.cycleadvisor.osmand

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import io.ticofab.androidgpxparser.parser.GPXParser
import io.ticofab.androidgpxparser.parser.domain.Gpx
import io.ticofab.androidgpxparser.parser.domain.TrackPoint

import java.io.File
import java.io.FileInputStream

import net.osmand.aidlapi.map.ALatLon

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.screens.route.TrackRectangle

class OsmAndManager(
    private var activity: Activity,
    private val preferences: PreferencesManager
) : OnOsmandMissingListener {
    companion object {
        /**
         * Asset file whose content URI is sent as the image of every map point.
         */
        private const val CAMERA_ICON_NAME = "ic_camera.png"

        /**
         * Store page of the FREE package, opened by the install dialog.
         */
        val INSTALL_OSMAND_LINK = "https://play.google.com/store/apps/details?id=${OsmAndPackages.FREE.pkgName}"

        @Volatile
        private var instance: OsmAndManager? = null

        fun getInstance(activity: Activity, preferences: PreferencesManager): OsmAndManager {
            return synchronized(this) {
                // The first caller's preferences are kept for the life of the process. A later
                // call with another activity that isn't finishing, such as one recreated after
                // rotation, moves the manager and its dialog to it, so a destroyed one isn't kept.
                instance?.apply {
                    if (this.activity !== activity && !activity.isFinishing) {
                        this.activity = activity
                        initSetUpRunInBackgroundPermissionDialog()
                    }
                } ?: OsmAndManager(activity, preferences).also { instance = it }
            }
        }
    }

    /**
     * Filled once at construction, FREE first and then PLUS, so it holds zero to two entries.
     * Index positions in the choose dialog map straight to this order, and the list is not
     * refreshed later.
     */
    private val installedPackages: MutableList<OsmAndPackages> = mutableListOf()

    /**
     * Created only by initOsmAndAidlHelper; isInitialized checks it before any use.
     */
    private lateinit var osmAndAidlHelper: OsmAndAidlHelper
    /**
     * Set alongside the helper on both init paths, so map points can rely on it once isInitialized
     * is true.
     */
    private lateinit var nearbyObjectIconUri: Uri
    private lateinit var osmAndInitializedListener: OsmAndInitializedListener
    /**
     * Counts retries made by osmandMissing. Values 0 to 4 trigger another init; at 5 the dialog is
     * shown and the count goes back to 0.
     */
    private var reInitCount: Int = 0
    private lateinit var setUpRunInBackgroundOsmAndPermissionDialog: AlertDialog

    /**
     * Both steps need the activity, which the constructor already holds.
     */
    init {
        initInstalledPackagesList()
        initSetUpRunInBackgroundPermissionDialog()
    }

    /**
     * Checking if OsmAnd installed and initialize OsmAnd helper and API.
     * If there are several package version - we need to ask for user a choice.
     * */
    fun init(listener: OsmAndInitializedListener) {
        osmAndInitializedListener = listener
        // A saved package skips detection, and it is used whether or not it is still installed.
        if (preferences.getOsmAndPackage().isNotBlank()) {
            initOsmAndAidlHelper()
            initAndGrantNearbyObjectsIconUriPermission()
        } else {
            // For example, with only PLUS installed the size is 1, so PLUS is saved and bound
            // without asking. With none, only the install dialog appears, the helper is never
            // created and the listener is never called.
            when (installedPackages.size) {
                0 -> showInstallOsmAndDialog()
                1 -> setUpOsmAndServiceConnection(installedPackages.first().pkgName)
                2 -> showChooseOsmAndDialog(false)
                else -> throw IllegalArgumentException("Incorrect count of installed OsmAnd apps: ${installedPackages.size}")
            }
        }
    }

    /**
     * isInitialized is checked only at call time. The import and map move run 1.5 s later on the
     * main thread, after the launch intent for OsmAnd has been sent.
     */
    fun showGpxTrack(gpxFilePath: String, trackName: String) {
        if (!isInitialized()) return
        openOsmAnd()
        Handler(Looper.getMainLooper()).postDelayed({
            // The GPX file is parsed on the main thread here, before the URI grant.
            val startTrackPoint = retrieveGpxStartPoint(gpxFilePath)
            // Read access is granted to the package saved in preferences, which is the one that
            // was launched.
            val fileUri = grantUriPermission(File(gpxFilePath))

            osmAndAidlHelper.importGpxFromUri(
                fileUri,
                "$trackName.gpx",
                "blue",
                true
            )
            // A file without a track point (only routes or waypoints, or an empty segment) is
            // imported, but the map isn't moved.
            if (startTrackPoint != null) osmAndAidlHelper.setMapLocation(
                startTrackPoint.latitude,
                startTrackPoint.longitude,
                12,
                0f,
                true
            )
            // Redraws after both the import and the optional map move.
            osmAndAidlHelper.refreshMap()
        }, 1500L)
    }

    /**
     * Follows the same delayed flow as showGpxTrack, but hands the file to OsmAnd navigation and
     * does not parse it.
     */
    fun navigateGpxTrack(gpxFilePath: String) {
        if (!isInitialized()) return
        openOsmAnd()
        Handler(Looper.getMainLooper()).postDelayed({
            val fileUri = grantUriPermission(File(gpxFilePath))
            osmAndAidlHelper.navigateGpxFromUri(
                fileUri,
                true,
                false
            )
        }, 1500L)
    }

    /**
     * Sends the point on the layer "CycleAdvisorMap", keyed by pointId as text. The name fills two
     * arguments and the camera icon URI goes in the params map, then the map is redrawn.
     */
    fun showMapPoint(
        pointId: Long,
        name: String,
        description: String,
        typeName: String,
        latitude: Double,
        longitude: Double
    ) {
        if (!isInitialized()) return
        val id = pointId.toString()
        val location = ALatLon(latitude, longitude)
        val details = listOf(description)

        val params = mapOf(
            "point_image_uri_param" to nearbyObjectIconUri.toString()
        )

        osmAndAidlHelper.showMapPoint(
            "CycleAdvisorMap",
            id,
            name,
            name,
            typeName,
            -1,
            location,
            details,
            params
        )
        osmAndAidlHelper.refreshMap()
    }

    /**
     * Matches showMapPoint argument for argument; only the helper method called differs.
     */
    fun addMapPoint(
        pointId: Long,
        name: String,
        description: String,
        typeName: String,
        latitude: Double,
        longitude: Double
    ) {
        if (!isInitialized()) return
        val id = pointId.toString()
        val location = ALatLon(latitude, longitude)
        val details = listOf(description)

        val params = mapOf(
            "point_image_uri_param" to nearbyObjectIconUri.toString()
        )

        osmAndAidlHelper.addMapPoint(
            "CycleAdvisorMap",
            id,
            name,
            name,
            typeName,
            -1,
            location,
            details,
            params
        )
        osmAndAidlHelper.refreshMap()
    }

    private fun initOsmAndAidlHelper() {
        // Passing this registers the manager as the missing-app listener, so helper failures reach
        // osmandMissing.
        osmAndAidlHelper = OsmAndAidlHelper(activity.application, preferences.getOsmAndPackage(), this)
        // The stored listener is read when the callback fires, so a later init with a new listener
        // redirects it.
        osmAndAidlHelper.setOsmandInitializedListener {
            osmAndInitializedListener.onOsmAndInitialized()
        }
    }

    private fun initAndGrantNearbyObjectsIconUriPermission() {
        // Uses the asset file returned by App.Assets, so OsmAnd can load the icon through a
        // content URI.
        val cameraIconPath = App.Assets.retrieveFileFromAssets(CAMERA_ICON_NAME)
        nearbyObjectIconUri = grantUriPermission(cameraIconPath)
    }

    /**
     * FileProvider throws IllegalArgumentException for a file outside the provider's configured
     * paths. The package must already be saved in preferences, because the grant goes to that
     * package.
     */
    private fun grantUriPermission(file: File): Uri {
        val fileUri = FileProvider.getUriForFile(
            activity,
            "org.jalmeno.yar.cycleadvisor.fileprovider", file
        )
        activity.grantUriPermission(
            preferences.getOsmAndPackage(),
            fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        return fileUri
    }

    private fun initInstalledPackagesList() {
        // Order matters here: it fixes the item order of the choose dialog.
        if (OsmAndPackages.FREE.isInstalled(activity)) installedPackages.add(OsmAndPackages.FREE)
        if (OsmAndPackages.PLUS.isInstalled(activity)) installedPackages.add(OsmAndPackages.PLUS)
    }

    private fun showInstallOsmAndDialog() {
        // Back and outside taps don't close it. After Cancel the manager stays uninitialized until
        // init runs again.
        AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.install_osmand_dialog_title)
            .setMessage(R.string.install_osmand_dialog_message)
            .setPositiveButton(R.string.install) { _, _ ->
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(INSTALL_OSMAND_LINK))
                        .setPackage("com.android.vending")
                )
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    /**
     * The package is saved first because both following calls read it from preferences.
     */
    private fun setUpOsmAndServiceConnection(pkgName: String) {
        preferences.saveOsmAndPackage(pkgName)
        initOsmAndAidlHelper()
        initAndGrantNearbyObjectsIconUriPermission()
    }

    /**
     * Also used later, with cancellable set to true, to switch packages. The listener fires right
     * after setup, before the helper reports ready.
     */
    @JvmOverloads
    fun showChooseOsmAndDialog(cancellable: Boolean, listener: OsmAndVersionListener? = null) {
        val items = installedPackages.map { it.appName(activity) }.toTypedArray()
        AlertDialog.Builder(activity)
            .setCancelable(cancellable)
            .setTitle(R.string.choose_osmand_dialog_title)
            .setItems(items) { _, which ->
                setUpOsmAndServiceConnection(installedPackages[which].pkgName)
                listener?.onOsmAndVersionChosen()
            }
            .show()
    }

    /**
     * Returns null when the file has no track point; an unreadable file makes the parser or stream
     * throw instead.
     */
    private fun retrieveGpxStartPoint(gpxFilePath: String): TrackPoint? {
        val stream = FileInputStream(File(gpxFilePath))

        val parser = GPXParser() // consider injection

        val parsedGpxTree: Gpx = parser.parse(stream) // consider using a background thread

        // Only the first point of the first segment of the first track is used. If any of these
        // lists is empty, the result is null.
        return parsedGpxTree.tracks.firstOrNull()?.trackSegments?.firstOrNull()?.trackPoints?.firstOrNull()
    }

    fun retrieveTrackRectangle(gpxFilePath: String): TrackRectangle? {
        val stream = FileInputStream(File(gpxFilePath))
        val parser = GPXParser() // consider injection
        val parsedGpxTree: Gpx = parser.parse(stream) // consider using a background thread

        // The box covers the first segment only. For example, points (61.7, 34.3) and (61.8, 34.1)
        // give min 61.7/34.1 and max 61.8/34.3. Without a first track, segment or point there is
        // no box, and the result is null.
        val trackPoints = parsedGpxTree.tracks.firstOrNull()?.trackSegments?.firstOrNull()?.trackPoints
        if (trackPoints.isNullOrEmpty()) return null

        return TrackRectangle(
                fromLat = trackPoints.minOf { it.latitude },
                fromLon = trackPoints.minOf { it.longitude },
                tillLat = trackPoints.maxOf { it.latitude },
                tillLon = trackPoints.maxOf { it.longitude }
        )
    }

    /**
     * When the package has no launch intent nothing starts, yet callers' delayed work still runs.
     */
    private fun openOsmAnd() {
        activity.packageManager.getLaunchIntentForPackage(preferences.getOsmAndPackage())?.let { pkg ->
            pkg.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(pkg)
        }
    }

    /**
     * Called by the helper when OsmAnd can't be reached. Five calls re-run init; the sixth shows
     * the settings dialog and restarts the count.
     */
    override fun osmandMissing() {
        if (reInitCount < 5) {
            reInitCount++
            init(osmAndInitializedListener)
        } else {
            showGrantOsmAndRunInBackgroundPermissionDialog()
            reInitCount = 0
        }
    }

    /**
     * The dialog is built at construction, and again when the manager moves to another activity,
     * and reused by every failure round.
     */
    private fun initSetUpRunInBackgroundPermissionDialog() {
        // create() only builds the dialog; it is shown later by
        // showGrantOsmAndRunInBackgroundPermissionDialog.
        setUpRunInBackgroundOsmAndPermissionDialog = AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.grant_run_in_background_dialog_title)
            .setMessage(R.string.grant_run_in_background_dialog_message)
            .setPositiveButton(R.string.settings) { _, _ ->
                startOsmAndAppSystemSettingsActivity()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .create()
    }

    private fun showGrantOsmAndRunInBackgroundPermissionDialog() {
        // A finishing activity cannot host the dialog, so nothing is shown.
        if (activity.isFinishing) return
        // Repeated failure rounds reuse the one dialog instead of opening it again.
        if (!setUpRunInBackgroundOsmAndPermissionDialog.isShowing) {
            setUpRunInBackgroundOsmAndPermissionDialog.show()
        }
    }

    /**
     * Opens the system app-details screen of the saved OsmAnd package. NEW_TASK, NO_HISTORY and
     * EXCLUDE_FROM_RECENTS keep that screen out of this app's back stack and recent tasks.
     */
    private fun startOsmAndAppSystemSettingsActivity() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", preferences.getOsmAndPackage(), null)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        activity.startActivity(intent)
    }

    fun cleanup() {
        // Without a created helper and saved package there is nothing to release.
        if (isInitialized()) osmAndAidlHelper.cleanupResources()
    }

    fun isInitialized(): Boolean {
        // Both the helper and a saved package are required; the property reference test avoids
        // touching an unset lateinit.
        return ::osmAndAidlHelper.isInitialized && preferences.getOsmAndPackage().isNotEmpty()
    }

    /**
     * Reflects the check made at construction only.
     */
    fun hasNoOsmAndApps(): Boolean {
        return installedPackages.isEmpty()
    }

    fun countOfInstalledOsmAndApps(): Int {
        return installedPackages.size
    }

    /**
     * Called after the user picks a package in the choose dialog.
     */
    interface OsmAndVersionListener {
        fun onOsmAndVersionChosen()
    }

    /**
     * Forwarded from the helper's initialized callback.
     */
    interface OsmAndInitializedListener {
        fun onOsmAndInitialized()
    }
}
