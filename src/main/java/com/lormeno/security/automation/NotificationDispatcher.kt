/*
 * Declares the notification operations automation code calls: channel setup, posting by id with
 * optional lock-screen text, cancelling, and checking whether notifications are enabled.
 */
package com.lormeno.security.automation

interface NotificationDispatcher {
    fun createChannels()
    fun dispatchNotification(
        notificationId: Int,
        channelId: String,
        title: String,
        content: String,
        lockScreenTitle: String?,
        lockScreenContent: String?,
        eventId: String
    ): Boolean

    fun cancelNotification(notificationId: Int)
    fun areNotificationsEnabled(): Boolean
}
