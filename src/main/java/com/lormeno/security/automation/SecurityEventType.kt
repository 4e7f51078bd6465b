/*
 * Enumerates the kinds of security event, each carrying the title the event processor shows on its
 * notification and the channel id it is posted to. The channel is fixed per type, so moving a type
 * to another channel means editing its constant here.
 */
package com.lormeno.security.automation

/**
 * Domain-specific classes of security event notifications.
 */
enum class SecurityEventType(val displayName: String, val channelId: String) {
    /**
     * Threat detections, feed verification failures, phishing blocks, actionable privacy findings
     * and identity breaches all share the security alerts channel.
     */
    MALICIOUS_THREAT_DETECTED("Malicious Threat Detected", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    HIGH_RISK_THREAT_DETECTED("High Risk File Detected", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    SCAN_COMPLETED("Scan Completed", SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY),
    SCAN_FAILED("Scan Execution Failed", SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY),
    THREAT_FEED_UPDATED("Threat Feed Updated", SecurityNotificationChannels.CHANNEL_PROTECTION_UPDATES),
    THREAT_FEED_VERIFICATION_FAILED("Feed Verification Failed", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    THREAT_FEED_STALE("Threat Intelligence Stale", SecurityNotificationChannels.CHANNEL_PROTECTION_UPDATES),
    PHISHING_URL_BLOCKED("Phishing Destination Blocked", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    PRIVACY_ASSESSMENT_COMPLETED("Privacy Assessment Completed", SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY),
    ACTIONABLE_PRIVACY_FINDING("Actionable Privacy Finding", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    IDENTITY_BREACH_DETECTED("Identity Compromise Alert", SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS),
    /**
     * Only deferred tasks and missing notification permission go to the reminders channel; a
     * failed scheduled task posts with scan activity.
     */
    SCHEDULED_TASK_DEFERRED("Scheduled Task Deferred", SecurityNotificationChannels.CHANNEL_REMINDERS),
    SCHEDULED_TASK_FAILED("Scheduled Task Failed", SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY),
    NOTIFICATION_PERMISSION_UNAVAILABLE("Notification Permission Unavailable", SecurityNotificationChannels.CHANNEL_REMINDERS)
}
