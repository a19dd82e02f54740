/*
 * App stores itself in a companion property when it is created, so the nested helper objects can
 * reach a Context without being passed one. None of those helpers may run before onCreate has set
 * it. onCreate also sets up Joda-Time through AndroidX Startup. The helpers check connectivity,
 * look up strings and plurals, copy an asset into the external cache, and start or stop the
 * location service.
 */
package org.jalmeno.yar.cycleadvisor

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.startup.AppInitializer
import java.io.File
import java.io.FileOutputStream
import net.danlew.android.joda.JodaTimeInitializer
import org.jalmeno.yar.cycleadvisor.service.CycleAdvisorLocationService

class App : Application() {
    companion object {
        /**
         * Set only in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: App
            private set
    }

    override fun onCreate() {
        super.onCreate()

        context = this
        AppInitializer.getInstance(this).initializeComponent(JodaTimeInitializer::class.java)
    }

    object Connectivity {
        fun get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        /**
         * False both when there is no active network and when the active one isn't connected.
         */
        val isConnected: Boolean
            get() = get().activeNetworkInfo?.isConnected ?: false
    }

    object StringsRes {
        operator fun get(@StringRes stringRes: Int, vararg formatArgs: Any?): String {
            return context.getString(stringRes, *formatArgs)
        }

        fun getPlurals(@PluralsRes stringRes: Int, quantity: Int): String {
            // The quantity both picks the plural form and fills the single format argument, passed
            // as a string, so a "%s days" resource with 3 gives "3 days".
            return context.getResources().getQuantityString(stringRes, quantity, quantity.toString())
        }
    }

    object Assets {
        fun retrieveFileFromAssets(fileName: String): File {
            val file = File(context.externalCacheDir, fileName)

            // The asset is copied only once per file name; later calls return the cached file as
            // it stands.
            if (!file.exists()) {
                FileOutputStream(file).use { output ->
                    context.assets.open(fileName).use { input ->
                        input.copyTo(output)
                    }
                }
            }

            return file
        }
    }

    object LocationService {
        fun startService() {
            // Start and stop both build an explicit Intent for the same service class, so
            // stopService matches what startService launched.
            context.startService(Intent(context, CycleAdvisorLocationService::class.java))
        }

        fun stopService() {
            context.stopService(Intent(context, CycleAdvisorLocationService::class.java))
        }
    }
}
