/*
 * Covers the routes list and its two tabs, the route detail screen, the GPX and image downloads
 * into the external files directory, and how server tracks become stored routes. Tests sign in,
 * read list rows by their route_name text and count rows that show the stub image. They query the
 * DAO inside io. Some tests change server.tracks or delete a track before calling launch again, so
 * the next load sees the changed data. Own routes are stored as type 1 and favourites as type 2,
 * and a route can hold both, as route 102 does.
 */
package org.jalmeno.yar.cycleadvisor.screens

import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.network.RouteDownloadManager
import org.jalmeno.yar.cycleadvisor.screens.routes.RoutesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RoutesTest : AppTest() {
    /**
     * A getter, so each use fetches the current database singleton; this matters after the
     * version-1 test clears INSTANCE.
     */
    private val dao get() = CycleAdvisorDatabase.getInstance(app).cycleAdvisorDao

    private fun rows(activity: MainActivity, listId: Int): List<String> {
        val list = activity.findViewById<RecyclerView>(listId)
        // Only attached children are read, which are the rows laid out on screen, not the whole
        // adapter.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.route_name).text.toString() }
    }

    private fun showTab(activity: MainActivity, position: Int) {
        activity.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        Host.settle()
    }

    private fun stubImages(activity: MainActivity, listId: Int) = activity.findViewById<RecyclerView>(listId).let { list ->
        (0 until list.childCount).count {
            // A row counts when the Robolectric drawable shadow reports that it was created from
            // route_image_stub.
            shadowOf(list.getChildAt(it).findViewById<ImageView>(R.id.route_image).drawable).createdFromResId == R.drawable.route_image_stub
        }
    }

    @Test
    fun routesListLoadsOwnAndFavoriteRoutesWithTheirFiles() {
        val activity = signedIn()
        // sorted().reversed() gives "Lake loop", "Forest ride", so the check does not depend on
        // the list's own order.
        assertEquals(listOf("Lake loop", "Forest ride"), rows(activity, R.id.my_routes_list).sorted().reversed())
        assertEquals(0, stubImages(activity, R.id.my_routes_list))
        // A row bound before its image arrived shows it once the downloads finish.
        val image = File(app.getExternalFilesDir(null), "images/101.png")
        val bytes = image.readBytes()
        // Deleting image 101 and rebinding the rows makes exactly one row fall back to the stub.
        image.delete()
        activity.findViewById<RecyclerView>(R.id.my_routes_list).adapter!!.notifyDataSetChanged()
        Host.settle()
        assertEquals(1, stubImages(activity, R.id.my_routes_list))
        image.writeBytes(bytes)
        // After the file is restored, the activity's RoutesViewModel is told the downloads
        // finished, and the row loads the real image again.
        ViewModelProvider(activity)[RoutesViewModel::class.java].onDownloadingFinished()
        Host.settle()
        assertEquals(0, stubImages(activity, R.id.my_routes_list))
        showTab(activity, 1)
        // "Forest ride" is route 102, which appears in both tabs because it is both own and
        // favourite.
        assertEquals(listOf("Forest ride", "Hill climb"), rows(activity, R.id.favorites_routes_list).sorted())
        assertEquals(0, stubImages(activity, R.id.favorites_routes_list))
        // The two lists together hold three distinct routes, and each has a non-empty GPX file and
        // image on disk.
        assertEquals(setOf(101L, 102L, 103L), io { dao.retrieveRouteIds() }.toSet())
        for (id in listOf(101L, 102L, 103L)) {
            assertTrue(File(app.getExternalFilesDir(null), "gpx/$id.gpx").length() > 0)
            assertTrue(File(app.getExternalFilesDir(null), "images/$id.png").length() > 0)
        }
        assertTrue(preferences.getRoutesUpdateTimestamp() > 0)
    }

    @Test
    fun downloadsReportTheirEndAndAFailedOneIsDropped() {
        var finished = 0
        // The listener counts finished downloads, so the test can tell a success from a dropped
        // failure.
        val downloads = RouteDownloadManager(app, "", object : RouteDownloadManager.ImageDownloadingListener {
            override fun onDownloadingFinished() { finished++ }
        })
        // The stand-in sends GPX files chunked, with no length.
        assertTrue(File(downloads.downloadRouteGpxFile(101)).also { Host.settle() }.length() > 0)
        assertEquals(1, finished)
        // A failed one neither crashes the app nor leaves a file.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // The current thread's uncaught-exception handler is swapped to collect any crash from the
        // failing download, and it is restored before the assertions.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        assertFalse(File(downloads.downloadRouteGpxFile(999)).also { Host.settle() }.exists())
        thread.uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), crashes)
        // The counter stays at 1, so a failed download does not report an end.
        assertEquals(1, finished)
    }

    @Test
    fun version1DatabaseIsReplacedAndTheRoutesLoadAgain() {
        signedIn()
        // A remembered route is saved first, to show that the rebuild also clears this preference.
        preferences.saveRouteIdDoNotShowObjectsNotification(101)
        // The database is closed, its SQLite version is set to 1 directly, and INSTANCE is nulled
        // by reflection, so the next getInstance opens the file again and meets version 1.
        CycleAdvisorDatabase.getInstance(app).close()
        SQLiteDatabase.openDatabase(app.getDatabasePath("cycle_advisor_db").path, null, 0).use { it.version = 1 }
        CycleAdvisorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // The first read recreates the tables empty.
        assertTrue(io { dao.retrieveRouteIds() }.isEmpty())
        val activity = launch()
        assertEquals(listOf("Lake loop", "Forest ride"), rows(activity, R.id.my_routes_list).sorted().reversed())
        assertTrue(preferences.getRouteIdsDoNotShowObjectsNotification().isEmpty())
    }

    /**
     * Observes the LiveData forever with an empty observer so the query runs, settles, then takes
     * the loaded value; the observer is never removed.
     */
    private fun route(id: Long) = dao.retrieveRoute(id).also { it.observeForever {} ; Host.settle() }.value!!

    @Test
    fun routesAreParsedFromTheServersTracks() {
        signedIn()
        // Own routes are type 1 and favourites type 2; the favourites pass keeps own routes.
        assertEquals(setOf(101L, 102L), io { dao.retrieveRouteIdsForRouteType(1) }.toSet())
        assertEquals(setOf(102L, 103L), io { dao.retrieveRouteIdsForRouteType(2) }.toSet())
        val lake = route(101)
        assertEquals("Along the lake shore.\nFlat gravel paths.", lake.description)
        assertEquals(listOf(5, 6, 7, 8), lake.bestTimeOfYear)
        // A delta of 0.0 requires the parsed length to match exactly.
        assertEquals(12345.6, lake.lengthInMeters, 0.0)
        assertTrue(lake.official && lake.owned && !lake.favorite)
        assertEquals(File(app.getExternalFilesDir(null), "images/101.png").path, lake.imagePath)
        val hill = route(103)
        // Route 103 is only a favourite, has no best months and has difficulty 2.
        assertTrue(!hill.owned && hill.favorite && hill.bestTimeOfYear.isEmpty() && hill.difficulty == 2)

        // A favourite the user drops on the server leaves the database on the next load; an own route stays.
        server.tracks.first { it.id == 103L }.favoredBy.remove(1)
        // Route 101's updatedAt moves a day ahead, so the next load also meets a changed own
        // track, and 101 stays.
        server.tracks.first { it.id == 101L }.updatedAt = standin.RoutesServer.now().plusDays(1)
        launch()
        assertEquals(setOf(101L, 102L), io { dao.retrieveRouteIds() }.toSet())
    }

    @Test
    fun emptyTabShowsItsPlaceholderAndGoneRoutesAreRemoved() {
        // No track is favoured by user 1, so the favourites tab starts empty.
        server.tracks.forEach { it.favoredBy.remove(1) }
        var activity = signedIn()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_own_routes_linear_layout).visibility)
        showTab(activity, 1)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_favorite_routes_linear_layout).visibility)

        // The wait puts the deletion more than a second after the first load.
        Thread.sleep(1100)
        server.deleteTrack(102)
        activity = launch()
        assertEquals(listOf("Lake loop"), rows(activity, R.id.my_routes_list))
        // Deleted route 102 leaves both the list and the database.
        assertEquals(listOf(101L), io { dao.retrieveRouteIds() })
    }

    @Test
    fun routeDetailsShowTheRoute() {
        val activity = signedIn()
        activity.findViewById<RecyclerView>(R.id.my_routes_list).getChildAt(0).performClick()
        Host.settle()
        assertEquals(R.id.routeFragment, destination(activity))
        assertEquals("Lake loop", activity.supportActionBar!!.title)
        val name = activity.findViewById<TextView>(R.id.route_name)
        assertEquals("Lake loop", name.text)
        // Index 2 of compoundDrawablesRelative is the end drawable.
        assertNotNull(name.compoundDrawablesRelative[2])
        assertEquals("Along the lake shore.\nFlat gravel paths.", activity.findViewById<TextView>(R.id.route_description).text.toString())
        assertEquals("May - August", activity.findViewById<TextView>(R.id.route_best_time_of_year).text)
        assertEquals("Easy", activity.findViewById<TextView>(R.id.route_difficulty).text)
        // 12345.6 m is shown as kilometres to two decimals: 12.345 rounds to 12.35.
        assertEquals("12.35 km", activity.findViewById<TextView>(R.id.route_length).text)
        assertEquals("2 hours", activity.findViewById<TextView>(R.id.route_duration).text)
        val image = (activity.findViewById<ImageView>(R.id.route_image).drawable as BitmapDrawable).bitmap
        // sameAs compares pixels with the image file decoded again.
        assertTrue(image.sameAs(BitmapFactory.decodeFile(File(app.getExternalFilesDir(null), "images/101.png").path)))
    }
}
