package org.jalmeno.yar.cycleadvisor

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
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
 * the OsmAnd stand-in as each package named in -Dosmand (comma-separated; net.osmand by default,
 * none for none), launches MainActivity as Android would, lets it settle, plays the user's actions
 * given in -Dactions, prints the texts on screen (the activity's and any dialog's) and writes a
 * screenshot to target/screen.png. As Android does, it destroys a finished MainActivity and
 * launches the MainActivity that the app starts; the following actions go to that one.
 *
 * Actions, separated by ';': type:ID=TEXT (into the field with that id name), tap:TEXT (the
 * nearest clickable view or list item around that text, a dialog's first), menu:ID (the options
 * menu item with that id name), back, google:CODE (Google's sign-in activity returns an account
 * with that server auth code), redirect:URL (the OAuth provider's page redirects there), allow or
 * deny (the answer to the latest permission request), fix:LAT,LON (a location fix),
 * notification:TITLE (the notification action with that title). The permissions asked for, the
 * notifications shown and the apps' pages opened are printed too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = Host.startServer()
        val app = RuntimeEnvironment.getApplication()
        val osmAnds = System.getProperty("osmand", "net.osmand").split(",").filter { it != "none" }
            .associateWith { Host.installOsmAnd(app, it, if (it == "net.osmand.plus") "OsmAnd+" else "OsmAnd") }
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        Host.settle()
        val opened = mutableListOf<Intent>()
        for (action in System.getProperty("actions", "").split(";").filter { it.isNotBlank() }) {
            println("-- $action")
            val activity = controller.get()
            val asked = shadowOf(activity).lastRequestedPermission
            val (verb, argument) = action.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "type" -> roots(activity.window.decorView).flatMap { root ->
                    findAll(root) { it.id > 0 && it.resources.getResourceEntryName(it.id) == argument.substringBefore("=") }
                }.first().let { (it as EditText).setText(argument.substringAfter("=")) }
                "tap" -> tap(argument, activity.window.decorView)
                "menu" -> shadowOf(activity).clickMenuItem(activity.resources.getIdentifier(argument, "id", activity.packageName))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "google" -> Host.returnResult(activity, Host.googleSignInResult(argument))
                "redirect" -> println("   provider page: ${Host.redirectProviderPage(activity, argument)}")
                "allow", "deny" -> Host.answerPermission(activity, verb == "allow")
                "fix" -> argument.split(",").map { it.toDouble() }.let { Host.locationFix(app, it[0], it[1]) }
                "notification" -> Host.tapNotificationAction(app, argument)
            }
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== asked }?.let { println("   asks for ${it.requestedPermissions.joinToString()}") }
            Host.runServices(app)
            // Time passes for the work the app posts with a delay, such as OsmAnd's after it is opened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            Host.settle()
            if (activity.isFinishing && !activity.isDestroyed) {
                controller.pause().stop().destroy()
                println("   MainActivity finished and destroyed")
            }
            for (started in generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()) {
                if (started.component?.className == MainActivity::class.java.name) {
                    println("   MainActivity launched: ${started.action}")
                    controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
                    Host.settle()
                } else opened += started
            }
        }
        val activity = controller.get()
        if (activity.isDestroyed) println("== MainActivity: finished") else {
            println("== MainActivity: ${activity.supportActionBar?.title ?: activity.title}")
            printTexts(activity.window.decorView)
            showingDialogs().forEach {
                println("== Dialog")
                printTexts(it.window!!.decorView)
            }
        }
        osmAnds.forEach { (pkgName, osmAnd) -> println("== $pkgName: $osmAnd") }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { notification ->
            println("== Notification: ${notification.extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
                "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)} ${notification.actions?.map { it.title } ?: ""}")
        }
        (opened + generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()).forEach {
            println("== Opened: ${it.action} ${it.dataString ?: ""} ${it.component?.flattenToShortString() ?: it.`package` ?: ""}")
        }
        if (!activity.isDestroyed) {
            screenshot(activity.window.decorView, File("target/screen.png"))
            println("== Screenshot: target/screen.png")
        }
        server.stop()
    }

    private fun showingDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The showing dialogs' views, the newest first, then the activity's. */
    private fun roots(activityView: View) = showingDialogs().reversed().map { it.window!!.decorView } + activityView

    /** Taps the nearest clickable view or list item around the text, a dialog's first. */
    private fun tap(text: String, activityView: View) {
        val view = roots(activityView).flatMap { root -> findAll(root) { it is TextView && it.text.toString() == text } }.firstNotNullOf {
            var view: View? = it
            while (view != null && !view.isClickable && view.parent !is ListView) view = view.parent as? View
            view
        }
        val list = view.parent
        if (list is ListView) list.performItemClick(view, list.indexOfChild(view), 0) else view.performClick()
    }

    private fun findAll(view: View, match: (View) -> Boolean): List<View> {
        if (!view.isShown) return emptyList()
        val found = if (runCatching { match(view) }.getOrDefault(false)) listOf(view) else emptyList()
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
