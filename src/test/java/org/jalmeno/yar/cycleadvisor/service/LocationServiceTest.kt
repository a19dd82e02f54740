/*
 * Tests CycleAdvisorLocationService: its foreground notification, the per-object notifications
 * raised by location fixes, the radius setting and the actions behind each notification.
 * startService stores two objects about 2 km apart, enables the GPS provider and starts the
 * service through Robolectric. Each test then feeds fixes and inspects the NotificationManager
 * shadow or the activities and services started from the app. Notification ids are the object ids,
 * apart from SERVICE_ID.
 */
package org.jalmeno.yar.cycleadvisor.service

import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import org.jalmeno.yar.cycleadvisor.AppTest
import org.jalmeno.yar.cycleadvisor.Host
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.database.NearbyObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationServiceTest : AppTest() {
    /**
     * A getter, so every use reads the current NotificationManager shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun startService(): CycleAdvisorLocationService {
        io {
            val dao = CycleAdvisorDatabase.getInstance(app).cycleAdvisorDao
            dao.insertNearbyObject(NearbyObject(501, "Old lighthouse", "A lighthouse", listOf("Monument"), 61.79, 34.37))
            dao.insertNearbyObject(NearbyObject(502, "Lake cafe", "Coffee", listOf("Food"), 61.81, 34.39))
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // create() followed by startCommand(0, 1) runs the service's start path once, with start
        // id 1.
        val service = Robolectric.buildService(CycleAdvisorLocationService::class.java).create().startCommand(0, 1).get()
        Host.settle()
        return service
    }

    private fun fix(latitude: Double, longitude: Double) = Host.locationFix(app, latitude, longitude)

    /**
     * Finds a notification action by its title and returns its PendingIntent.
     */
    private fun action(notificationId: Int, title: String) =
        notifications.getNotification(notificationId).actions.first { it.title == title }.actionIntent

    @Test
    fun nearbyObjectRaisesOneNotificationWithItsActions() {
        val service = startService()
        val foreground = shadowOf(service).lastForegroundNotification
        // The foreground notification offers only the Stop action.
        assertEquals(listOf("Stop"), foreground.actions.map { it.title.toString() })

        fix(61.7905, 34.3705) // about 60 m from the lighthouse, 2 km from the cafe
        // The service's own notification is filtered out; only the lighthouse, 501, is raised.
        assertEquals(listOf(501), notifications.activeNotifications.map { it.id }.filter { it != CycleAdvisorLocationService.SERVICE_ID })
        assertEquals(listOf("Show in browser", "Show on map"), notifications.getNotification(501).actions.map { it.title.toString() })
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue(action(501, "Show in browser").isImmutable && action(501, "Show on map").isImmutable)
        // Once the user dismisses 501, a second fix near it does not raise it again.
        app.getSystemService(NotificationManager::class.java).cancel(501)
        fix(61.7904, 34.3704)
        assertTrue(notifications.activeNotifications.none { it.id == 501 })
    }

    @Test
    fun radiusSettingDecides() {
        // The fix is about 56 m north and 26 m east of the lighthouse, about 61 m in all, so a 50
        // m radius stays silent and 70 m alerts.
        preferences.saveNearbyObjectsRadius(50)
        startService()
        fix(61.7905, 34.3705)
        assertTrue(notifications.activeNotifications.none { it.id == 501 })
        preferences.saveNearbyObjectsRadius(70)
        fix(61.7905, 34.3705)
        assertTrue(notifications.activeNotifications.any { it.id == 501 })
    }

    @Test
    fun showInBrowserOpensThePortalPageInTheDeviceLanguage() {
        startService()
        // The fix sits exactly on the lighthouse.
        fix(61.79, 34.37)
        action(501, "Show in browser").send()
        Host.settle()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The portal URL carries the device language, here en, and the object id.
        assertEquals("https://objects-portal.example/en/objects/501", page.dataString)
    }

    @Test
    fun showOnMapStartsTheAppWhenItIsNotRunning() {
        // When the activity is not running, Show on map starts an activity with the map action and
        // the object's latitude.
        preferences.saveIsActivityRunning(false)
        startService()
        fix(61.79, 34.37)
        action(501, "Show on map").send()
        Host.settle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CycleAdvisorLocationService.SHOW_LOCATION_ON_MAP_ACTION, started.action)
        assertEquals(61.79, started.getDoubleExtra("latitude", 0.0), 0.0)
    }

    @Test
    fun receiverIgnoresAnIntentWithoutObjectId() {
        CycleAdvisorLocationService.ShowNearbyObjectBroadcastReceiver().onReceive(app,
            Intent(CycleAdvisorLocationService.SHOW_IN_BROWSER_ACTION))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun stopEndsTheService() {
        val service = startService()
        // Sending the first foreground action, Stop, stops the service.
        shadowOf(service).lastForegroundNotification.actions.first().actionIntent.send()
        Host.settle()
        assertEquals(CycleAdvisorLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
