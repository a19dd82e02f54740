package org.jalmeno.yar.cycleadvisor.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.jalmeno.yar.cycleadvisor.R

/**
 * Wrap androidx.core.app.NotificationManagerCompat interface
 */
class CycleAdvisorNotificationManager(private val appContext: Context) {
    /**
     * Create new notification channel
     * No operation on SDK < 26
     * @param channelId Channel id to create
     * @param channelName Channel name to create
     */
    fun createNotificationChannel(channelId: String, channelName: String) {
        // No channels before 26
        if (Build.VERSION.SDK_INT < 26) return

        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // The full title and text show on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Creating a channel whose id already exists does not change its importance, so later
        // changes to IMPORTANCE_DEFAULT reach only fresh installs.
        with(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            // Register the channel with the system
            createNotificationChannel(channel)
        }
    }

    /**
     * Wrapper. Automatically creates [NotificationCompat.Builder]
     * @param channelId channel id
     * @param title notification title
     * @param text notification content text
     * @param iconResId icon res id (not used, the app notification icon is always set)
     */
    fun createNotificationBuilder(
        channelId: String,
        title: String,
        text: String,
        iconResId: Int
    ): NotificationCompat.Builder {
        // Below API 26 the compat builder ignores channelId.
        return NotificationCompat.Builder(appContext, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(appContext, R.color.colorPrimary))
            .setOngoing(false)
    }

    /**
     * Poor wrapper around [NotificationCompat.Builder] :(
     */
    fun createNotification(
        channelId: String,
        title: String,
        text: String,
        actions: List<NotificationCompat.Action>
    ): Notification {
        val builder =
            createNotificationBuilder(channelId, title, text, R.drawable.ic_launcher_foreground)
        // Buttons appear in list order; an empty list gives a notification without actions.
        actions.forEach { action ->
            builder.addAction(action)
        }

        return builder.build()
    }

    fun showNotification(
        notificationId: Int,
        channelId: String,
        title: String,
        text: String,
        actions: List<NotificationCompat.Action>
    ) {
        val newMessageNotification = createNotification(channelId, title, text, actions)
        // Reusing a notificationId replaces the notification already shown under that id.
        NotificationManagerCompat.from(appContext)
            .notify(notificationId, newMessageNotification)
    }

    /**
     * Shows the progress bar of the notification; the notification is cancelled once
     * the progress reaches [LOAD_PROGRESS_MAX]
     * @param notificationBuilder Builder of the notification to update
     * @param notificationId Notification ID
     * @param progress Visual status to show progress bar using the builder
     */
    fun updateNotificationProgress(
        notificationBuilder: NotificationCompat.Builder,
        notificationId: Int,
        progress: Int
    ) {
        val notificationManager = NotificationManagerCompat.from(appContext)

        // Determinate bar out of 100, so progress 30 shows as 30%.
        notificationBuilder.setProgress(LOAD_PROGRESS_MAX, progress, false)
        notificationManager.notify(notificationId, notificationBuilder.build())

        // Check status
        if(progress == LOAD_PROGRESS_MAX) {
            // Cancellation needs an exact match with LOAD_PROGRESS_MAX, so a value above 100
            // leaves the notification showing. The full bar is posted just before and then removed
            // at once.
            cancel(notificationId)
        }
    }

    /**
     * Cancel notification only. Not the Channel.
     * @param notificationId Notification ID
     */
    private fun cancel(notificationId: Int) {
        with(appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            cancel(notificationId)
        }
    }

    companion object {
        const val LOAD_PROGRESS_MAX = 100
        /**
         * Ten steps of 10 land exactly on LOAD_PROGRESS_MAX, the only value that triggers
         * cancellation.
         */
        const val LOAD_PROGRESS_STEP = 10
    }
}
