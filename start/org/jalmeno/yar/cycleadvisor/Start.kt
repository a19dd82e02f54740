package org.jalmeno.yar.cycleadvisor

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host here: brings up the routes server stand-in, installs
 * the OsmAnd stand-in (unless -Dosmand=none), launches MainActivity as Android would, lets it
 * settle, plays the user's actions given in -Dactions, prints the texts on screen (the activity's
 * and any dialog's) and writes a screenshot to target/screen.png.
 *
 * Actions, separated by ';': type:ID=TEXT (into the field with that id name), tap:TEXT (the view
 * or list item showing that text, a dialog's first), menu:ID (the options menu item with that id
 * name), back, google:CODE (Google's sign-in activity returns an account with that server auth
 * code), redirect:URL (the OAuth provider's page redirects there), allow or deny (the answer to the
 * latest permission request), fix:LAT,LON (a location fix), notification:TITLE (the notification
 * action with that title). The notifications shown and the apps' pages opened are printed too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = Host.startServer()
        val app = RuntimeEnvironment.getApplication()
        val osmAnd = if (System.getProperty("osmand") == "none") null else Host.installOsmAnd(app, "net.osmand", "OsmAnd")
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        for (action in System.getProperty("actions", "").split(";").filter { it.isNotBlank() }) {
            println("-- $action")
            val (verb, argument) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> find(activity.window.decorView) { it.resources.getResourceEntryName(it.id) == argument.substringBefore("=") }
                    .let { (it as EditText).setText(argument.substringAfter("=")) }
                "tap" -> tap(argument, activity.window.decorView)
                "menu" -> shadowOf(activity).clickMenuItem(activity.resources.getIdentifier(argument, "id", activity.packageName))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "google" -> Host.returnResult(activity, Host.googleSignInResult(argument))
                "redirect" -> println("   provider page: ${Host.redirectProviderPage(activity, argument)}")
                "allow", "deny" -> Host.answerPermission(activity, verb == "allow")
                "fix" -> argument.split(",").map { it.toDouble() }.let { Host.locationFix(app, it[0], it[1]) }
                "notification" -> Host.tapNotificationAction(app, argument)
            }
            Host.runServices(app)
            // Time passes for the work the app posts with a delay, such as OsmAnd's after it is opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            Host.settle()
        }
        println("== MainActivity: ${activity.supportActionBar?.title ?: activity.title}")
        printTexts(activity.window.decorView)
        showingDialogs().forEach {
            println("== Dialog")
            printTexts(it.window!!.decorView)
        }
        osmAnd?.let { println("== $it") }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { notification ->
            println("== Notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} ${notification.actions?.map { it.title } ?: ""}")
        }
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach {
            println("== Opened: ${it.action} ${it.dataString ?: ""} ${it.component?.flattenToShortString() ?: it.`package` ?: ""}")
        }
        screenshot(activity.window.decorView, File("target/screen.png"))
        println("== Screenshot: target/screen.png")
        server.stop()
    }

    private fun showingDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Taps the view or list item that shows the text and reacts to taps, a dialog's first. */
    private fun tap(text: String, activityView: View) {
        val roots = showingDialogs().reversed().map { it.window!!.decorView } + activityView
        val view = roots.flatMap { root -> findAll(root) { it is TextView && it.text.toString() == text } }.firstNotNullOf {
            var view: View? = it
            while (view != null && !view.hasOnClickListeners() && view.parent !is ListView) view = view.parent as? View
            view
        }
        val list = view.parent
        if (list is ListView) list.performItemClick(view, list.indexOfChild(view), 0) else view.performClick()
    }

    private fun find(root: View, match: (View) -> Boolean) = findAll(root, match).first()

    private fun findAll(view: View, match: (View) -> Boolean): List<View> {
        if (!view.isShown) return emptyList()
        val found = if (view.id > 0 && runCatching { match(view) }.getOrDefault(false)) listOf(view) else emptyList()
        if (view !is ViewGroup) return found
        return found + (0 until view.childCount).flatMap { findAll(view.getChildAt(it), match) }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is TextView && view.text.isBlank() && !view.hint.isNullOrBlank()) println("  ${view.javaClass.simpleName} (hint): ${view.hint}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    private fun screenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
