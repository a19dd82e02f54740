package org.jalmeno.yar.cycleadvisor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric, its host here: launches MainActivity as Android would, lets
 * it settle, prints the texts on screen (the activity's and any dialog's) and writes a screenshot
 * to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        val activity = controller.get()
        println("== MainActivity: ${activity.title}")
        printTexts(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("== Dialog")
            printTexts(it.window!!.decorView)
        }
        screenshot(activity.window.decorView, File("target/screen.png"))
        println("== Screenshot: target/screen.png")
    }

    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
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
