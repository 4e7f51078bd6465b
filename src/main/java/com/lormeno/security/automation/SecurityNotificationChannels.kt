/*
 * Holds the four channel id strings that SecurityEventType assigns, keeping every type's channel
 * reference in one place.
 */
package com.lormeno.security.automation

/**
 * Centralized accessor for notification channel identifiers.
 */
object SecurityNotificationChannels {
    // Channel IDs
    const val CHANNEL_SECURITY_ALERTS = "lormeno_channel_security_alerts"
    const val CHANNEL_SCAN_ACTIVITY = "lormeno_channel_scan_activity"
    const val CHANNEL_PROTECTION_UPDATES = "lormeno_channel_protection_updates"
    const val CHANNEL_REMINDERS = "lormeno_channel_reminders"
}
