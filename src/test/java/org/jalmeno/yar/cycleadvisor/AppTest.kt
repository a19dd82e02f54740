/*
 * Shared base of the Robolectric tests. Before each test it clears, by reflection, the static
 * instances of OsmAndManager, CycleAdvisorDatabase and NetworkClient, along with FileProvider's
 * cache. It then starts the server through Host and stops it after the test. Helpers launch
 * MainActivity, sign in through the login form, read the navigation destination and collect
 * visible texts, so tests can find and tap dialogs by their wording; each UI step ends with
 * Host.settle().
 */
package org.jalmeno.yar.cycleadvisor

import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.network.NetworkClient
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.RoutesServer

/** Each test gets a fresh routes server stand-in and the app's singletons anew. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: RoutesServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new PreferencesManager over the test application on each access.
     */
    val preferences get() = PreferencesManager(app)

    @Before
    fun startHost() {
        // These names must match the declared static fields; a renamed field makes
        // getDeclaredField throw NoSuchFieldException in every test's setup.
        for ((type, field) in listOf(OsmAndManager::class.java to "instance", CycleAdvisorDatabase::class.java to "INSTANCE")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // FileProvider keeps each authority's roots, which are this test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The server is started before the client is cleared, so the next client is built for this
        // server's address.
        server = Host.startServer()
        resetNetworkClient()
    }

    /** The network client is built once; after the server address changes it is built anew. */
    fun resetNetworkClient() =
        NetworkClient::class.java.getDeclaredField("INSTANCE\$1").apply { isAccessible = true }.set(null, null)

    @After
    fun stopHost() = server.stop()

    /** Database reads are refused on the main thread. */
    fun <T> io(read: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(read).get()

    /**
     * setup() moves the activity through create, start and resume and makes it visible;
     * Host.settle runs before the activity is returned.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.settle() }

    /**
     * The !! fails the test if the nav controller has no current destination.
     */
    fun destination(activity: MainActivity) = activity.findNavController(R.id.navHostFragment).currentDestination!!.id

    /**
     * The fields are found through the activity, so the login fragment must be showing.
     */
    fun signIn(activity: MainActivity, email: String = "ann@example.com", password: String = "secret") {
        activity.findViewById<EditText>(R.id.email_field).setText(email)
        activity.findViewById<EditText>(R.id.password_field).setText(password)
        activity.findViewById<View>(R.id.button_login).performClick()
        Host.settle()
    }

    fun signedIn(): MainActivity = launch().also { signIn(it) }

    /** Every text shown: the activity's, its snackbars' and the showing dialogs'. */
    fun texts(activity: MainActivity): List<String> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { texts(it) }

    /** The showing alert dialog that shows the text. */
    fun dialogWith(text: String): AlertDialog =
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing && text in texts(it.window!!.decorView) }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    fun tapDialogButton(text: String, which: Int) {
        dialogWith(text).getButton(which).performClick()
        Host.settle()
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so hidden subtrees add nothing.
     * Button and EditText are TextViews, so button labels and typed input are included.
     */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
