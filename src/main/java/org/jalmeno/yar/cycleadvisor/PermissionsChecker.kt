/*
 * Reports, for fine location and for posting notifications, which of three states the permission
 * is in, and shows a dialog that sends the user to this app's system settings page. Each public
 * method only fixes the permission string or message resource, then delegates to three private
 * checks and one dialog builder. Nothing is stored: every answer is read from the system at call
 * time, so it can change between calls.
 */
package org.jalmeno.yar.cycleadvisor

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Granted means the permission is held. Denied means it was refused but the system may still ask,
 * that is, it shows a rationale. Blocked means it is not held and the system won't ask again, so
 * only this app's settings page can grant it.
 */
class PermissionsChecker {

    /**
     * Only ACCESS_FINE_LOCATION is checked, so holding coarse location alone counts as not
     * granted.
     */
    fun isLocationPermissionGranted(activity: Activity) =
        isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)

    fun isLocationPermissionDenied(activity: Activity) =
        isDenied(activity, Manifest.permission.ACCESS_FINE_LOCATION)

    fun isLocationPermissionBlocked(activity: Activity) =
        isBlocked(activity, Manifest.permission.ACCESS_FINE_LOCATION)

    fun showAppSettingsForLocationPermissionDialog(activity: Activity) =
        showAppSettingsDialog(activity, R.string.location_permission_message)

    fun isNotificationsPermissionGranted(activity: Activity) =
        isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)

    fun isNotificationsPermissionDenied(activity: Activity) =
        isDenied(activity, Manifest.permission.POST_NOTIFICATIONS)

    fun isNotificationsPermissionBlocked(activity: Activity) =
        isBlocked(activity, Manifest.permission.POST_NOTIFICATIONS)

    fun showAppSettingsForNotificationsPermissionDialog(activity: Activity) =
        showAppSettingsDialog(activity, R.string.notifications_permission_message)

    private fun isGranted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Both of these test the grant first, so a held permission is never reported as denied or
     * blocked, whatever the rationale flag says.
     */
    private fun isDenied(activity: Activity, permission: String) =
        !isGranted(activity, permission) &&
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * The rationale flag is also false before the permission has ever been requested, so a
     * permission not yet asked for counts as blocked here.
     */
    private fun isBlocked(activity: Activity, permission: String) =
        !isGranted(activity, permission) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * The positive button opens the system details page for this app, addressed by a package: URI
     * built from the activity's package name. The negative button only cancels the dialog.
     */
    private fun showAppSettingsDialog(activity: Activity, @StringRes messageResId: Int) {
        AlertDialog.Builder(activity)
            .setMessage(messageResId)
            .setPositiveButton(R.string.settings) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }
}
