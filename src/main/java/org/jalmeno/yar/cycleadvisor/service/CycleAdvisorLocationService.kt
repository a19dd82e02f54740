/*
 * Runs a foreground service that listens for location fixes and posts a notification when the
 * device comes within the configured radius of a stored nearby object. onCreate sets up the
 * location and notification managers, creates both notification channels and starts loading the
 * objects from the database. onStartCommand then registers for location updates and promotes the
 * service with its own notification. Each fix is checked against the loaded list in
 * onLocationChanged. Taps on notification actions reach the nested receivers, which open the map
 * or a web page, or stop the service.
 */
package org.jalmeno.yar.cycleadvisor.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.util.Locale
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDao
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.database.NearbyObject
import org.jalmeno.yar.cycleadvisor.database.categoriesAsString
import org.jalmeno.yar.cycleadvisor.notifications.CycleAdvisorNotificationManager

class CycleAdvisorLocationService : Service(), LocationListener {

  /**
   * Lazy because a Service has no usable context while it is being constructed; it is first built
   * when onLocationChanged runs.
   */
  private val preferences: PreferencesManager by lazy {
    PreferencesManager(this)
  }

  private lateinit var locationManager: LocationManager
  private lateinit var notificationManager: CycleAdvisorNotificationManager
  lateinit var dao: CycleAdvisorDao
  /**
   * Stays empty until the load started in onCreate finishes, so fixes that arrive earlier match
   * nothing.
   */
  private var nearbyObjects: List<NearbyObject> = emptyList()
  /**
   * Ids already notified during this service instance, so each object is announced at most once
   * until the service is recreated.
   */
  private val shownNearbyObjectIds = mutableListOf<Long>()

  private val serviceJob: CompletableJob = Job()
  /**
   * Tied to serviceJob, so cancelling that job in onDestroy also cancels a database load that is
   * still running.
   */
  private val mainScope = CoroutineScope(Dispatchers.Main + serviceJob)

  override fun onCreate() {
    super.onCreate()
    locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    dao = CycleAdvisorDatabase.getInstance(applicationContext).cycleAdvisorDao
    notificationManager = CycleAdvisorNotificationManager(applicationContext)
    notificationManager.createNotificationChannel(SERVICE_NOTIFICATION_CHANNEL_ID, "CycleAdvisor Location Service")
    notificationManager.createNotificationChannel(NEARBY_OBJECTS_NOTIFICATION_CHANNEL_ID, "CycleAdvisor Nearby Objects")
    initNearbyObjectsList()
  }

  /**
   * Runs on every start request, and each one registers for updates again and posts the same
   * foreground notification under SERVICE_ID.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    requestCurrentLocation()
    startForeground(SERVICE_ID, createServiceNotification())
    // Asks the system to recreate the service after it is killed, and then onStartCommand runs
    // again with a null intent.
    return START_STICKY
  }

  override fun onDestroy() {
    // Removes the location listener first, so no fix reaches a service whose scope has been
    // cancelled.
    locationManager.removeUpdates(this)
    serviceJob.cancel()
    super.onDestroy()
  }

  private fun createServiceNotification(): Notification = notificationManager.createNotification(
      channelId = SERVICE_NOTIFICATION_CHANNEL_ID,
      title = App.StringsRes.get(R.string.navigation),
      text = App.StringsRes.get(R.string.search_interesting_objects),
      actions = listOf(
          NotificationCompat.Action(
              R.drawable.ic_launcher_foreground,
              App.StringsRes.get(R.string.stop),
              PendingIntent.getBroadcast(this, 0, Intent(this, StopLocationServiceBroadcastReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
          )
      )
  )

  /**
   * Reads on the IO dispatcher, then assigns the result back on the main dispatcher, where
   * onLocationChanged also reads the list.
   */
  private fun initNearbyObjectsList() {
    mainScope.launch {
      nearbyObjects = withContext(Dispatchers.IO) {
        dao.retrieveNearbyObjects()
      }
    }
  }

  private fun requestCurrentLocation() {
    val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    // With neither provider enabled, no listener is registered, yet the foreground notification is
    // still posted, so the service runs without getting fixes.
    if (!isGpsEnabled && !isNetworkEnabled) return // no location provider is enabled
    // Uses the network provider whenever it is enabled and GPS otherwise, with a minimum of 10000
    // ms between updates and a minimum distance of 0 metres.
    locationManager.requestLocationUpdates(
        if (isNetworkEnabled) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER,
        10_000,
        0f,
        this
    )
  }

  override fun onLocationChanged(location: Location) {
    // Checks every loaded object on each fix, so the work grows with the size of the list.
    nearbyObjects.forEach { nearbyObject ->
      val results = FloatArray(2)
      Location.distanceBetween(location.latitude, location.longitude, nearbyObject.latitude, nearbyObject.longitude, results)
      // distanceBetween writes the distance in metres into results[0]. For example, 180 m against
      // a radius of 200 posts a notification once, and later fixes skip the object because its id
      // is then recorded.
      if (results.first() <= preferences.getNearbyObjectsRadius() && !shownNearbyObjectIds.contains(nearbyObject.id)) {
        showNearbyObjectNotification(nearbyObject)
        shownNearbyObjectIds.add(nearbyObject.id)
      }
    }
  }

  private fun showNearbyObjectNotification(nearbyObject: NearbyObject) {
    // The same extras go to both action intents, so the receiver gets the full object for the map
    // action and its id for the browser action.
    val params = Bundle().apply {
      putLong("nearby_object_id", nearbyObject.id)
      putDouble("latitude", nearbyObject.latitude)
      putDouble("longitude", nearbyObject.longitude)
      putString("name", nearbyObject.name)
      putString("description", nearbyObject.description)
      putString("categories", nearbyObject.categoriesAsString())
    }
    val notificationWebIntent = Intent(applicationContext, ShowNearbyObjectBroadcastReceiver::class.java)
        .setAction(SHOW_IN_BROWSER_ACTION)
        .putExtras(params)
    val notificationMapIntent = Intent(applicationContext, ShowNearbyObjectBroadcastReceiver::class.java)
        .setAction(SHOW_ON_MAP_ACTION)
        .putExtras(params)
    // Both intents use the same request code but have different actions, so each resolves to its
    // own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same
    // object. Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
    val webPendingIntent = PendingIntent.getBroadcast(this, nearbyObject.id.toInt(), notificationWebIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // The Long id is narrowed to Int here and for the notification id, so ids that differ by a
    // multiple of 2^32 share both. For example, 4294967297 becomes 1.
    val mapPendingIntent = PendingIntent.getBroadcast(this, nearbyObject.id.toInt(), notificationMapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // Reusing the object id as the notification id means a later notification for the same id
    // replaces the earlier one instead of adding another.
    notificationManager.showNotification(
        notificationId = nearbyObject.id.toInt(),
        channelId = NEARBY_OBJECTS_NOTIFICATION_CHANNEL_ID,
        title = nearbyObject.name,
        text = nearbyObject.description,
        actions = listOf(
            NotificationCompat.Action(R.drawable.ic_launcher_foreground, getString(R.string.show_in_browser), webPendingIntent),
            NotificationCompat.Action(R.drawable.ic_launcher_foreground, getString(R.string.show_on_map), mapPendingIntent)
        )
    )
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

  class ShowNearbyObjectBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
      val nearbyObjectId = intent.getLongExtra("nearby_object_id", -1)
      // A missing extra gives the default of -1, so the intent is ignored.
      if (nearbyObjectId < 0) return

      when (intent.action) {
        SHOW_ON_MAP_ACTION -> {
          // Sends a broadcast limited to this package when the activity is marked as running, and
          // otherwise starts MainActivity with the same action and extras.
          if (PreferencesManager(context).isActivityRunning()) {
            context.sendBroadcast(Intent(SHOW_LOCATION_ON_MAP_ACTION).setPackage("org.jalmeno.yar.cycleadvisor").putExtras(intent.extras!!))
          } else {
            // A receiver context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
            // one from here.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setAction(SHOW_LOCATION_ON_MAP_ACTION)
                    .setPackage("org.jalmeno.yar.cycleadvisor")
                    .putExtras(intent.extras!!)
            )
          }
        }
        SHOW_IN_BROWSER_ACTION -> {
          // The page path is built from the default locale's language code and the object id.
          context.startActivity(
              Intent(Intent.ACTION_VIEW, Uri.parse("https://objects-portal.example/${Locale.getDefault().language}/objects/$nearbyObjectId")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
        else -> throw IllegalArgumentException("Incorrect the ShowNearbyObjectBroadcastReceiver action!")
      }
    }
  }

  class StopLocationServiceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
      // Does no work of its own and hands the stop request to App.LocationService.
      App.LocationService.stopService()
    }
  }

  companion object {

    /**
     * Used as the id of the foreground notification posted in onStartCommand.
     */
    const val SERVICE_ID = 10031

    /**
     * The activity receives this action from both paths of the map case, either as a broadcast or
     * as the action of its launch intent.
     */
    const val SHOW_LOCATION_ON_MAP_ACTION = "SHOW_LOCATION_ON_MAP_ACTION"
    const val SHOW_IN_BROWSER_ACTION = "SHOW_IN_BROWSER_ACTION"
    const val SHOW_ON_MAP_ACTION = "SHOW_ON_MAP_ACTION"
    const val SERVICE_NOTIFICATION_CHANNEL_ID = "cycle_advisor_service_notification"
    const val NEARBY_OBJECTS_NOTIFICATION_CHANNEL_ID = "cycle_advisor_nearby_objects"
  }
}
