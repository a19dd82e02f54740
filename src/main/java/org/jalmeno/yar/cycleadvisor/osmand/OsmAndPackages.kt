/*
 * Pairs each supported package name with an enum constant and queries the PackageManager:
 * isInstalled treats a failed lookup as not installed, and appName returns the installed app's
 * label.
 */
package org.jalmeno.yar.cycleadvisor.osmand

import android.content.Context
import android.content.pm.PackageManager

enum class OsmAndPackages(val pkgName: String) {
    FREE("net.osmand"),
    PLUS("net.osmand.plus");

    companion object {
        /**
         * Throws NoSuchElementException when no constant has this package name.
         */
        fun from(pkgName: String): OsmAndPackages = values().first { it.pkgName == pkgName }
    }

    fun isInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(pkgName, 0)
            true
        } catch (t: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun appName(context: Context): String {
        return context.packageManager.getApplicationLabel(
            context.packageManager.getApplicationInfo(
                pkgName,
                0
            )
        ).toString()
    }
}
