package org.jalmeno.yar.cycleadvisor

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.time.Duration
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndAidlHelper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.OsmAndStandIn
import standin.RoutesServer

/**
 * The host's part, played through Robolectric for the start and the tests: the routes server
 * stand-in, OsmAnd installed as another app, Google's sign-in activity and the OAuth providers'
 * pages.
 */
object Host {
    /** Brings up the routes server stand-in with its sample data and points the app at it. */
    fun startServer(): RoutesServer = RoutesServer.withSampleData().also {
        // A device's VM is Dalvik; only there does Retrofit hand its callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("cycleadvisor.server", it.start())
    }

    /** Lets the main looper and the app's background work run for a while. */
    fun settle(rounds: Int = 15) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** The system's permission screen answers the activity's latest permission request. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // As on Android, the first refusal makes the app show a rationale and the second blocks the permission.
        else request.requestedPermissions.forEach {
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, !activity.shouldShowRequestPermissionRationale(it))
        }
        // The screen has returned, so the activity may ask again.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.set(activity, false)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        settle()
    }

    /** A location fix from the GPS; the app's location service asks for one every 10 s at most. */
    fun locationFix(app: Application, latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle()
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()

    /** Android runs the app's services that were started and ends those that were stopped. */
    fun runServices(app: Application) {
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.packageName == app.packageName }.forEach {
            @Suppress("UNCHECKED_CAST")
            val type = app.classLoader.loadClass(it.component!!.className) as Class<Service>
            services.getOrPut(it.component!!.className) { Robolectric.buildService(type, it).create() }.startCommand(0, 1)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
        settle()
    }

    /** Taps the action with that title on the newest notification that has it. */
    fun tapNotificationAction(app: Application, title: String) {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.reversed()
            .flatMap { it.actions?.toList() ?: emptyList() }.first { it.title == title }.actionIntent.send()
        settle()
    }

    /** Installs OsmAnd under the package name, with a launcher activity and its bindable AIDL service. */
    fun installOsmAnd(app: Application, pkgName: String, label: String): OsmAndStandIn {
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = pkgName
            applicationInfo = ApplicationInfo().apply { packageName = pkgName; nonLocalizedLabel = label }
        })
        val launcher = ComponentName(pkgName, "$pkgName.MapActivity")
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        return OsmAndStandIn().also {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(OsmAndAidlHelper.OSMAND_AIDL_SERVICE_ACTION).setPackage(pkgName),
                ComponentName(pkgName, "$pkgName.AidlService"), it
            )
        }
    }

    /** The result Google's sign-in activity returns: an account with the server auth code, or a failure status. */
    fun googleSignInResult(serverAuthCode: String?, statusCode: Int = 0): Intent {
        val result = Intent().putExtra("googleSignInStatus", Status(statusCode))
        if (serverAuthCode != null) {
            result.putExtra("googleSignInAccount", GoogleSignInAccount.zab(
                JSONObject().put("id", "1").put("email", "ann@example.com").put("serverAuthCode", serverAuthCode)
                    .put("expirationTime", "${System.currentTimeMillis() / 1000 + 3600}")
                    .put("obfuscatedIdentifier", "1").put("grantedScopes", org.json.JSONArray()).toString()
            ))
        }
        return result
    }

    /** Answers the activity's pending sign-in request with the result. */
    fun returnResult(activity: Activity, result: Intent) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    /**
     * Runs AuthWebActivity from the activity's pending request, lets the provider's page redirect
     * to the URL and hands AuthWebActivity's result back to the activity.
     */
    fun redirectProviderPage(activity: Activity, url: String): String? {
        val started = shadowOf(activity).nextStartedActivityForResult
        val auth = Robolectric.buildActivity(AuthWebActivity::class.java, started.intent).setup().get()
        val webView = auth.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val loaded = shadowOf(webView).lastLoadedUrl
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        shadowOf(activity).receiveResult(started.intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        return loaded
    }
}
