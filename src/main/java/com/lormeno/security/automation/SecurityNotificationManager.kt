/*
 * Posts the app's security notifications on the device, or forwards every call to another
 * NotificationDispatcher when one is supplied. Each override checks that dispatcher first and
 * returns its result. Without one it works through the context, and a null context makes each
 * method return false or do nothing. Construction creates the channels, so they exist before any
 * dispatch. A dispatched notification carries a tap intent holding the event id, plus a separate
 * lock-screen version whose text the caller supplies.
 */
package com.lormeno.security.automation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Builds and dispatches local Android notifications, or delegates to the given dispatcher when one is set.
 */
class SecurityNotificationManager(
    private val context: Context?,
    private val dispatcher: NotificationDispatcher? = null
) : NotificationDispatcher {

    init {
        // Runs after the constructor properties are set, so the dispatcher check inside
        // createChannels already sees the passed-in value.
        createChannels()
    }

    override fun areNotificationsEnabled(): Boolean {
        if (dispatcher != null) {
            return dispatcher.areNotificationsEnabled()
        }
        val ctx = context ?: return false
        val managerCompat = NotificationManagerCompat.from(ctx)
        return managerCompat.areNotificationsEnabled()
    }

    override fun createChannels() {
        if (dispatcher != null) {
            dispatcher.createChannels()
            return
        }
        val ctx = context ?: return
        // The safe cast yields null if the service is missing or of another type, and then no
        // channels are created.
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // High importance channel for critical alerts
        val securityAlertsChannel = NotificationChannel(
            SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS,
            "Security Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Critical alerts for confirmed malware, phishing, and serious security risks."
            enableVibration(true)
        }

        val scanActivityChannel = NotificationChannel(
            SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY,
            "Scan Activity",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Summaries of completed manual and scheduled malware scans."
        }

        val protectionUpdatesChannel = NotificationChannel(
            SecurityNotificationChannels.CHANNEL_PROTECTION_UPDATES,
            "Protection Updates",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Status notices regarding threat intelligence feeds and protection health."
        }

        val scheduledRemindersChannel = NotificationChannel(
            SecurityNotificationChannels.CHANNEL_REMINDERS,
            "Reminders & Scheduled Checks",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Reminders and execution notices for scheduled maintenance."
        }

        // Creating a channel whose id already exists only updates its name and description;
        // Android keeps any importance the user changed, so repeated calls are harmless.
        manager.createNotificationChannels(
            listOf(
                securityAlertsChannel,
                scanActivityChannel,
                protectionUpdatesChannel,
                scheduledRemindersChannel
            )
        )
    }

    override fun dispatchNotification(
        notificationId: Int,
        channelId: String,
        title: String,
        content: String,
        lockScreenTitle: String?,
        lockScreenContent: String?,
        eventId: String
    ): Boolean {
        if (dispatcher != null) {
            return dispatcher.dispatchNotification(
                notificationId, channelId, title, content, lockScreenTitle, lockScreenContent, eventId
            )
        }

        val ctx = context ?: return false

        // The dispatcher is null at this point, so this reads the system setting. When
        // notifications are off, nothing is posted and the caller gets false.
        if (!areNotificationsEnabled()) {
            return false
        }

        try {
            // Build deep-link intent
            var pendingIntent: PendingIntent? = null
            // This is null when the package has no launcher activity; the notification is then
            // posted without a tap action.
            val activityIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            
            if (activityIntent != null) {
                activityIntent.action = "com.lormeno.security.action.VIEW_EVENT"
                activityIntent.putExtra("EXTRA_EVENT_ID", eventId)
                // CLEAR_TOP reuses an existing instance of the launch activity and drops any
                // activities above it, so the event view opens on top of a clean stack.
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                // IMMUTABLE is required for PendingIntents on Android 12 and later. With
                // UPDATE_CURRENT, posting id 5 again with a new eventId overwrites the extras of
                // the earlier intent, while id 7 keeps its own intent.
                pendingIntent = PendingIntent.getActivity(
                    ctx,
                    notificationId, // Distinct request code ensures distinct pending intent per notification
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

            // Redacted public version shown on the lock screen
            val publicNotification = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(lockScreenTitle)
                .setContentText(lockScreenContent)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()

            // VISIBILITY_PRIVATE makes a secure lock screen show publicNotification instead of
            // this one. If the lock-screen strings are null, that version shows no text.
            val builder = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotification)

            // Posting with an id that is already shown replaces that notification rather than
            // adding a second one.
            val managerCompat = NotificationManagerCompat.from(ctx)
            managerCompat.notify(notificationId, builder.build())
            return true
        } catch (e: SecurityException) {
            // Notification permission not granted
            return false
        }
    }

    /**
     * Takes the same id given to dispatchNotification; an id with no visible notification does
     * nothing.
     */
    override fun cancelNotification(notificationId: Int) {
        if (dispatcher != null) {
            dispatcher.cancelNotification(notificationId)
            return
        }
        val ctx = context ?: return
        val managerCompat = NotificationManagerCompat.from(ctx)
        managerCompat.cancel(notificationId)
    }
}
