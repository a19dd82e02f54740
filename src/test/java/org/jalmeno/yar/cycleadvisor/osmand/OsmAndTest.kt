/*
 * Drives the app's OsmAnd handling end to end through MainActivity. It covers no OsmAnd installed,
 * one, two, a service that never binds, showing and navigating a route, an activity recreated with
 * a dialog open, and a location alert. Host.installOsmAnd registers a package and returns an
 * object that records what the app sends it: imported and navigated GPX, map location, shown point
 * and map points. The assertions read those records. Route tests sign in, open the first own
 * route, answer its Load dialog and tap a route button.
 */
package org.jalmeno.yar.cycleadvisor.osmand

import android.Manifest
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.service.CycleAdvisorLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OsmAndTest : AppTest() {
    /**
     * getChildAt(0) is null unless the list already shows a route, so the signed-in account must
     * own one.
     */
    private fun openRoute(activity: MainActivity) {
        activity.findViewById<RecyclerView>(R.id.my_routes_list).getChildAt(0).performClick()
        Host.settle()
    }

    /**
     * Settles, advances the main looper by 1500 ms of virtual time so delayed posts run, then
     * settles again for the work they released.
     */
    private fun tapAndWait(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Host.settle()
    }

    @Test
    fun noOsmAndOffersTheInstall() {
        val activity = launch()
        // With nothing installed, the not-installed dialog shows at launch; its positive button
        // must send the user to the store app's listing for OsmAnd.
        tapDialogButton("OsmAnd is not installed", DialogInterface.BUTTON_POSITIVE)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("https://play.google.com/store/apps/details?id=net.osmand", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun oneOsmAndIsUsedAndSaved() {
        // A single installed package is picked without asking and saved.
        val osmAnd = Host.installOsmAnd(app, "net.osmand.plus", "OsmAnd+")
        val activity = launch()
        assertEquals("net.osmand.plus", preferences.getOsmAndPackage())
        assertTrue(OsmAndManager.getInstance(activity, preferences).isInitialized())
        // The broadcast carries object 501, which reaches OsmAnd as the point id string "501".
        app.sendBroadcast(showLocation())
        Host.settle()
        assertEquals("501", osmAnd.shownPoint!!.id)
    }

    @Test
    fun twoOsmAndsShowTheChooseDialog() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        Host.installOsmAnd(app, "net.osmand.plus", "OsmAnd+")
        val activity = launch()
        // The chooser lists both labels; clicking item 1 selects OsmAnd+, whose package is then
        // saved.
        val list = dialogWith("Choose OsmAnd").listView
        assertEquals(listOf("OsmAnd", "OsmAnd+"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        shadowOf(list).performItemClick(1)
        Host.settle()
        assertEquals("net.osmand.plus", preferences.getOsmAndPackage())
    }

    @Test
    fun unreachableOsmAndIsRetriedThenOffersItsSettings() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        // Every bind of the AIDL action fails, since OsmAndAidlHelper binds by that action.
        shadowOf(app).declareActionUnbindable(OsmAndAidlHelper.OSMAND_AIDL_SERVICE_ACTION)
        val activity = launch()
        // The first bind and five retries fail before the dialog shows.
        assertEquals(6, shadowOf(app).boundServiceConnections.size)
        // The positive button opens system app details for the chosen package, so the data is
        // package:net.osmand.
        tapDialogButton("OsmAnd is not responding", DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:net.osmand", settings.dataString)
    }

    @Test
    fun showRouteImportsItsGpxAndCentresOnItsStart() {
        val osmAnd = Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton("Load", DialogInterface.BUTTON_NEGATIVE)
        tapAndWait(activity, R.id.show_route_button)
        // Showing the route starts an activity of the OsmAnd package.
        assertEquals("net.osmand", shadowOf(activity).nextStartedActivity.component!!.packageName)
        // The GPX is imported under the route's name plus .gpx and shared through the app's
        // FileProvider authority, and the content resolver can read its content back.
        val gpx = osmAnd.importedGpx.getValue("Lake loop.gpx")
        assertEquals("org.jalmeno.yar.cycleadvisor.fileprovider", gpx.authority)
        assertTrue(app.contentResolver.openInputStream(gpx)!!.reader().readText().contains("<trkpt lat=\"61.78\""))
        // The map is centred on the track's start, 61.78, 34.36, at zoom 12.
        assertEquals(61.78, osmAnd.mapLocation!!.latitude, 0.0)
        assertEquals(34.36, osmAnd.mapLocation!!.longitude, 0.0)
        assertEquals(12, osmAnd.mapLocation!!.zoom)

        // With 101.gpx gone from the external files dir, the next tap reports the missing download
        // instead of importing.
        File(app.getExternalFilesDir(null), "gpx/101.gpx").delete()
        activity.findViewById<View>(R.id.show_route_button).performClick()
        Host.settle()
        assertTrue("The route's GPX file has not been downloaded yet" in texts(activity))
    }

    @Test
    fun gpxWithOnlyWaypointsIsImportedWithoutMovingTheMap() {
        val osmAnd = Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        val activity = signedIn()
        // One wpt and no trkpt: the GPX is still imported, but there is no track start, so
        // mapLocation stays null.
        File(app.getExternalFilesDir(null), "gpx/101.gpx").writeText("<gpx><wpt lat=\"61.79\" lon=\"34.37\"/></gpx>")
        openRoute(activity)
        tapDialogButton("Load", DialogInterface.BUTTON_POSITIVE)
        tapAndWait(activity, R.id.show_route_button)
        assertTrue("Lake loop.gpx" in osmAnd.importedGpx)
        assertNull(osmAnd.mapLocation)
    }

    @Test
    fun recreatedActivityGetsTheDialogs() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        Host.installOsmAnd(app, "net.osmand.plus", "OsmAnd+")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.settle()
        controller.recreate()
        Host.settle()
        // After recreate, the chooser must be attached to the new activity, the one
        // controller.get() now returns, not to the destroyed one.
        assertSame(controller.get(), (dialogWith("Choose OsmAnd").context as ContextWrapper).baseContext)
    }

    @Test
    fun showRouteWithoutOsmAndInitialisesIt() {
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton("Load", DialogInterface.BUTTON_NEGATIVE)
        // Counted after launch, when the not-installed dialog has already shown, so the tap must
        // open exactly one more.
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<View>(R.id.show_route_button).performClick()
        Host.settle()
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        assertTrue("OsmAnd is not installed" in texts(activity))
    }

    @Test
    fun navigateRouteNavigatesItsGpxWithTheStoredObjectsAsPoints() {
        val osmAnd = Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        // Both permissions are granted up front, so the permission checks pass without a request
        // or dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton("Load", DialogInterface.BUTTON_POSITIVE)
        tapAndWait(activity, R.id.navigate_route_button)
        assertEquals("org.jalmeno.yar.cycleadvisor.fileprovider", osmAnd.navigatedGpx!!.authority)
        // The stored objects 501 and 502 become points on the CycleAdvisorMap layer, and 501
        // carries an image URI param ending in ic_camera.png.
        val points = osmAnd.mapPoints.getValue("CycleAdvisorMap")
        assertEquals(setOf("501", "502"), points.keys)
        assertTrue(points.getValue("501").params.getValue("point_image_uri_param").endsWith("ic_camera.png"))
        // nextStartedService pops started services one at a time and generateSequence stops at the
        // first null, so any started service can match.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == CycleAdvisorLocationService::class.java.name })
    }

    /**
     * The explicit package keeps the broadcast within this app; the extras describe object 501 at
     * 61.79, 34.37.
     */
    private fun showLocation() = Intent("SHOW_LOCATION_ON_MAP_ACTION").setPackage("org.jalmeno.yar.cycleadvisor")
        .putExtra("nearby_object_id", 501L).putExtra("latitude", 61.79).putExtra("longitude", 34.37)
        .putExtra("name", "Old lighthouse").putExtra("description", "A lighthouse").putExtra("categories", "Monument")

    @Test
    fun startedFromAnAlertResendsOnceOsmAndIsReady() {
        val osmAnd = Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        // The same intent, aimed at MainActivity, becomes its launch intent. Once OsmAnd connects,
        // the point and the map location reach it from the extras.
        Robolectric.buildActivity(MainActivity::class.java, showLocation().setClass(app, MainActivity::class.java)).setup()
        Host.settle()
        assertEquals("Old lighthouse", osmAnd.shownPoint!!.shortName)
        assertEquals(61.79, osmAnd.mapLocation!!.latitude, 0.0)
    }
}
