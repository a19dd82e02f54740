package org.jalmeno.yar.cycleadvisor

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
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
 * code), redirect:URL (the OAuth provider's page redirects there).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = Host.startServer()
        val app = RuntimeEnvironment.getApplication()
        val osmAnd = if (System.getProperty("osmand") == "none") null else Host.installOsmAnd(app, "net.osmand", "OsmAnd")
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
            }
            Host.settle()
        }
        println("== MainActivity: ${activity.supportActionBar?.title ?: activity.title}")
        printTexts(activity.window.decorView)
        showingDialogs().forEach {
            println("== Dialog")
            printTexts(it.window!!.decorView)
        }
        osmAnd?.let { println("== $it") }
        screenshot(activity.window.decorView, File("target/screen.png"))
        println("== Screenshot: target/screen.png")
        server.stop()
    }

    private fun showingDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun tap(text: String, activityView: View) {
        val roots = showingDialogs().reversed().map { it.window!!.decorView } + activityView
        var view: View = roots.firstNotNullOf { root -> findOrNull(root) { it is TextView && it.text.toString() == text } }
        while (!view.hasOnClickListeners() && view.parent is View && view.parent !is ListView) view = view.parent as View
        val list = view.parent
        if (list is ListView) list.performItemClick(view, list.indexOfChild(view), 0) else view.performClick()
    }

    private fun find(root: View, match: (View) -> Boolean) = findOrNull(root, match)!!

    private fun findOrNull(view: View, match: (View) -> Boolean): View? {
        if (!view.isShown) return null
        if (view.id != View.NO_ID && view.id > 0 && runCatching { match(view) }.getOrDefault(false)) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { findOrNull(view.getChildAt(it), match) }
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
