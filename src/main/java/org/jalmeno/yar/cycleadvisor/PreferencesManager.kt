/*
 * Stores the app's settings and session data in one private SharedPreferences file. Each setter
 * writes through a single shared editor and calls commit(), which writes at once. Each getter
 * returns a fixed default when its key is absent. The route ids that must not show object
 * notifications live as a String set and are converted to and from Long on each read and write.
 */
package org.jalmeno.yar.cycleadvisor

import android.content.Context

class PreferencesManager(context: Context) {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Created once and reused by every save method, so each put goes through this editor before
     * its own commit().
     */
    private val preferencesEditor = preferences.edit()

    /**
     * Removes all keys, including the auth token, so getAuthToken then returns "" and MainActivity
     * starts at the login screen.
     */
    fun clearPreferences() {
        preferencesEditor
            .clear()
            .commit()
    }

    fun saveAuthToken(authToken: String) {
        preferencesEditor.
        putString(AUTH_TOKEN_KEY, authToken).
        commit()
    }

    fun getAuthToken(): String =
        preferences.getString(
            AUTH_TOKEN_KEY,
            ""
        ).toString()

    fun saveUserId(userId: Int) {
        preferencesEditor.
        putInt(USER_ID_KEY, userId).
        commit()
    }

    /**
     * -1 when no user id has been saved.
     */
    fun getUserId(): Int = preferences.getInt(USER_ID_KEY, -1)

    fun saveOsmAndPackage(pkgName: String) {
        preferencesEditor
            .putString(OSMAND_PACKAGE_KEY, pkgName)
            .commit()
    }

    fun getOsmAndPackage(): String =
        preferences.getString(
            OSMAND_PACKAGE_KEY,
            ""
        ).toString()

    fun saveNearbyObjectsRadius(radiusInMeters: Int) {
        preferencesEditor
            .putInt(NEARBY_OBJECTS_RADIUS_KEY, radiusInMeters)
            .commit()
    }

    /**
     * The default radius is 100 meters.
     */
    fun getNearbyObjectsRadius(): Int = preferences.getInt(NEARBY_OBJECTS_RADIUS_KEY, 100)

    fun saveIsActivityRunning(isActivityRunning: Boolean) {
        preferencesEditor
            .putBoolean(IS_ACTIVITY_RUNNING_KEY, isActivityRunning)
            .commit()
    }

    /**
     * Reads true when the flag has never been written.
     */
    fun isActivityRunning() = preferences.getBoolean(IS_ACTIVITY_RUNNING_KEY, true)

    /**
     * Rebuilds the full set from the stored ids plus the new one; the set drops duplicates. For
     * example, stored {5, 7} plus 7 stays {5, 7}.
     */
    fun saveRouteIdDoNotShowObjectsNotification(routeId: Long) {
        val routeIds = mutableSetOf(routeId.toString())
        for (id in getRouteIdsDoNotShowObjectsNotification()) {
            routeIds.add(id.toString())
        }
        preferencesEditor
            .putStringSet(
                ROUTE_IDS_DO_NOT_SHOW_OBJECTS_NOTIFICATION_KEY,
                routeIds
            )
            .commit()
    }

    /**
     * Returns a new mutable copy, parsing each stored string with toLong; an empty set when
     * nothing is stored.
     */
    fun getRouteIdsDoNotShowObjectsNotification(): MutableSet<Long> {
        val routeIds = mutableSetOf<Long>()
        preferences
            .getStringSet(ROUTE_IDS_DO_NOT_SHOW_OBJECTS_NOTIFICATION_KEY, mutableSetOf())
            ?.let {
                for (x in it) {
                    routeIds.add(x.toLong())
                }
            }
        return routeIds
    }

    /**
     * For example, stored {5, 7} minus 5 writes {7}; an id that is not stored leaves the set as it
     * was.
     */
    fun removeRouteIdsDoNotShowObjectsNotification(routeId: Long) {
        val routeIds = mutableSetOf<String>()
        for (id in getRouteIdsDoNotShowObjectsNotification()) {
            routeIds.add(id.toString())
        }
        routeIds.remove(routeId.toString())
        preferencesEditor
            .putStringSet(
                ROUTE_IDS_DO_NOT_SHOW_OBJECTS_NOTIFICATION_KEY,
                routeIds
            )
            .commit()
    }

    fun saveShowNearbyObjects(show: Boolean) {
        preferencesEditor.
        putBoolean(SHOW_NEARBY_OBJECTS_KEY, show).
        commit()
    }

    fun showNearbyObjects(): Boolean = preferences.getBoolean(SHOW_NEARBY_OBJECTS_KEY, true)

    fun saveRoutesUpdateTimestamp(timestamp: Long) {
        preferencesEditor
            .putLong(ROUTES_UPDATE_TIMESTAMP_KEY, timestamp)
            .commit()
    }

    /**
     * -1L when no update time has been saved.
     */
    fun getRoutesUpdateTimestamp(): Long = preferences.getLong(ROUTES_UPDATE_TIMESTAMP_KEY, -1L)

    fun setLocationPermissionDialogShown() {
        preferencesEditor
            .putBoolean(LOCATION_PERMISSION_DIALOG_SHOWN, true)
            .commit()
    }

    /**
     * False until setLocationPermissionDialogShown has run; nothing sets it back to false.
     */
    fun locationPermissionDialogShown(): Boolean =
        preferences.getBoolean(LOCATION_PERMISSION_DIALOG_SHOWN, false)

    fun setPostNotificationsPermissionDialogShown() {
        preferencesEditor
            .putBoolean(POST_NOTIFICATIONS_PERMISSION_DIALOG_SHOWN, true)
            .commit()
    }

    /**
     * False until setPostNotificationsPermissionDialogShown has run.
     */
    fun postNotificationsPermissionDialogShown(): Boolean =
        preferences.getBoolean(POST_NOTIFICATIONS_PERMISSION_DIALOG_SHOWN, false)

    companion object {
        // These two keys are public, unlike the rest, so code outside this class can refer to
        // them.
        const val NEARBY_OBJECTS_RADIUS_KEY = "nearby_objects_radius"
        const val SHOW_NEARBY_OBJECTS_KEY = "show_nearby_objects"
        private const val PREFS_NAME = "SharedPreferences"
        private const val AUTH_TOKEN_KEY = "auth_token"
        private const val USER_ID_KEY = "user_id"
        private const val OSMAND_PACKAGE_KEY = "osmand_package"
        private const val IS_ACTIVITY_RUNNING_KEY = "is_activity_running"
        private const val ROUTE_IDS_DO_NOT_SHOW_OBJECTS_NOTIFICATION_KEY =
            "route_ids_do_not_show_objects_notification"
        private const val ROUTES_UPDATE_TIMESTAMP_KEY = "routes_update_timestamp"
        private const val LOCATION_PERMISSION_DIALOG_SHOWN = "location_permission_dialog_shown"
        private const val POST_NOTIFICATIONS_PERMISSION_DIALOG_SHOWN = "post_notifications_permission_dialog_shown"
    }
}
