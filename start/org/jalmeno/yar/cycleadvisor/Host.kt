package org.jalmeno.yar.cycleadvisor

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndAidlHelper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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
