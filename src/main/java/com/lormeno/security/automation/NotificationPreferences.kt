/*
 * Holds notification settings as one immutable value: five category switches, quiet hours as start
 * and end hours, and lock-screen redaction. The default window, 22 to 7, crosses midnight.
 */
package com.lormeno.security.automation

data class NotificationPreferences(
    val securityAlertsEnabled: Boolean = true,
    val scanActivityEnabled: Boolean = true,
    val protectionUpdatesEnabled: Boolean = true,
    val scheduledRemindersEnabled: Boolean = true,
    val informationalNotificationsEnabled: Boolean = false, // default low-priority opt-out
    val quietHoursEnabled: Boolean = false,
    val quietHoursStartHour: Int = 22, // 10 PM
    val quietHoursEndHour: Int = 7,    // 7 AM
    val redactLockScreenContent: Boolean = true
)
