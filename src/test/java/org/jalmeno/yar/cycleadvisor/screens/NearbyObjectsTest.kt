/*
 * Tests the prompt that offers to load tourist objects near a route, and the navigate button that
 * asks for permissions before starting CycleAdvisorLocationService or handing the route to an
 * installed OsmAnd. Each test signs in, opens the first own route and answers the question dialog
 * by its text. It then checks the database, the NotificationManager shadow, the preferences and
 * the started services. A route is remembered in getRouteIdsDoNotShowObjectsNotification after a
 * load or a ticked skip box, and reopening such a route no longer asks the question.
 */
package org.jalmeno.yar.cycleadvisor.screens

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.service.CycleAdvisorLocationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NearbyObjectsTest : AppTest() {
    /**
     * The exact dialog text; tests find the dialog by it and check that it is absent by it.
     */
    private val question = "Load the tourist objects near this route?"

    private fun openRoute(activity: MainActivity) {
        // The first row of the own-routes list is the route with id 101, as the preference checks
        // below show.
        activity.findViewById<RecyclerView>(R.id.my_routes_list).getChildAt(0).performClick()
        Host.settle()
    }

    private fun back(activity: MainActivity) {
        // Goes through the OnBackPressedDispatcher so the screen's own back handling runs, then
        // settles before the route is reopened.
        activity.onBackPressedDispatcher.onBackPressed()
        Host.settle()
    }

    /**
     * Every database read in these tests runs inside io; only the ids are kept for comparison.
     */
    private fun storedObjectIds() = io { CycleAdvisorDatabase.getInstance(app).cycleAdvisorDao.retrieveNearbyObjects() }.map { it.id }

    @Test
    fun loadStoresTheObjectsInsideTheRoutesBox() {
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton(question, DialogInterface.BUTTON_POSITIVE)
        // Only objects 501 and 502, which lie inside the route's box, are stored.
        assertEquals(setOf(501L, 502L), storedObjectIds().toSet())
        assertEquals("A lighthouse from 1890.", io { CycleAdvisorDatabase.getInstance(app).cycleAdvisorDao.retrieveNearbyObjects() }.first { it.id == 501L }.description.trim())
        // The progress notification reached 100 and was removed.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.none { it.id == 101 })
        // A finished load records route 101, so reopening it at the end no longer asks.
        assertTrue(101L in preferences.getRouteIdsDoNotShowObjectsNotification())
        back(activity)
        openRoute(activity)
        assertTrue(question !in texts(activity))
    }

    @Test
    fun errorAnswerEndsTheLoadingProgress() {
        val activity = signedIn()
        openRoute(activity)
        // The "expired" token is saved after the route opens and before the answer, so only the
        // objects request is refused. Nothing is stored, and the progress notification still goes
        // away.
        preferences.saveAuthToken("expired")
        tapDialogButton(question, DialogInterface.BUTTON_POSITIVE)
        assertTrue(storedObjectIds().isEmpty())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.none { it.id == 101 })
    }

    @Test
    fun cancelAsksAgainUnlessTheBoxIsTicked() {
        val activity = signedIn()
        openRoute(activity)
        // Cancelling without the box ticked stores nothing and records nothing, so the question
        // comes back on reopen.
        tapDialogButton(question, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(storedObjectIds().isEmpty())
        back(activity)
        openRoute(activity)
        // Ticking R.id.skip before cancelling records route 101 just as a finished load does.
        dialogWith(question).findViewById<CheckBox>(R.id.skip).performClick()
        tapDialogButton(question, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(101L in preferences.getRouteIdsDoNotShowObjectsNotification())
        back(activity)
        openRoute(activity)
        assertTrue(question !in texts(activity))
    }

    private fun answerPermission(activity: MainActivity, permission: String, granted: Boolean) {
        // Checks that the last request asked for exactly this one permission, so location and
        // notifications are requested separately and in this order.
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        Host.answerPermission(activity, granted)
    }

    private fun navigate(activity: MainActivity) {
        activity.findViewById<View>(R.id.navigate_route_button).performClick()
        Host.settle()
    }

    @Test
    fun navigateAsksForPermissionsThenStartsTheLocationService() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton(question, DialogInterface.BUTTON_NEGATIVE)
        navigate(activity)
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, true)
        answerPermission(activity, Manifest.permission.POST_NOTIFICATIONS, true)
        // generateSequence drains the started services until null; any() matches by class name, so
        // other services may also have been started.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == CycleAdvisorLocationService::class.java.name })
    }

    @Test
    fun navigateWithNearbyObjectsOffNavigatesOnceAllowed() {
        val osmAnd = Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        // With nearby objects switched off, navigation goes straight to the navigation app and the
        // location service is not started.
        preferences.saveShowNearbyObjects(false)
        val activity = signedIn()
        openRoute(activity)
        navigate(activity)
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, true)
        answerPermission(activity, Manifest.permission.POST_NOTIFICATIONS, true)
        // The main looper is advanced by 1.5 s before the check, so the hand-off of the GPX is
        // expected within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // navigatedGpx records what the installed app received.
        assertNotNull(osmAnd.navigatedGpx)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == CycleAdvisorLocationService::class.java.name })
    }

    @Test
    fun refusedPermissionIsAskedAgainAndBlockedOneOffersTheSettings() {
        Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        val activity = signedIn()
        openRoute(activity)
        tapDialogButton(question, DialogInterface.BUTTON_NEGATIVE)
        navigate(activity)
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, false)
        // Refused once: the system may still ask, so the next tap asks again.
        var request = shadowOf(activity).lastRequestedPermission
        navigate(activity)
        // Requests are compared by reference: after one refusal, a new request object appears.
        assertTrue(request !== shadowOf(activity).lastRequestedPermission)
        answerPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, false)
        // Blocked: the app's settings page is offered instead.
        request = shadowOf(activity).lastRequestedPermission
        navigate(activity)
        // After the second refusal the request object stays the same, so no new request was made;
        // a dialog pointing to the settings is shown instead.
        assertTrue(request === shadowOf(activity).lastRequestedPermission)
        tapDialogButton("The location permission is needed to alert you near tourist objects. Allow it in the app's settings.",
            DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's own package through a package: URI.
        assertEquals("package:org.jalmeno.yar.cycleadvisor", settings.dataString)
    }
}
