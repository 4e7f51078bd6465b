package com.lormeno.security.automation

import java.util.Calendar

/**
 * Evaluates notification controls (category opt-outs, informational toggle, deduplication, quiet hours).
 */
class SecurityNotificationPolicy(
    private val preferencesRepo: NotificationPreferencesRepository,
    private val deduplicationStore: NotificationDeduplicationStore
) {

    enum class NotificationDecision {
        DISPATCH,                    // Proceed with sending
        SUPPRESS_DUPLICATE,          // Suppressed due to rate-limiting/repeated event
        SUPPRESS_DISABLED_BY_USER,   // Suppressed based on user's category settings
        SUPPRESS_QUIET_HOURS,        // Suppressed because it's currently within Quiet Hours window
        SUPPRESS_LOW_IMPORTANCE      // Suppressed because toggle for informational results is Off
    }

    /**
     * Evaluates the notification criteria for the given event and context time.
     * Note: Critical events bypass quiet hours.
     */
    fun evaluate(
        event: SecurityEvent,
        currentCalendar: Calendar = Calendar.getInstance()
    ): NotificationDecision {
        val prefs = preferencesRepo.getPreferences()
        val type = event.eventType

        // 1. Determine categorical opt-out (e.g. was 'Protection Updates' turned off?)
        val isCategoryEnabled = when (type) {
            // This when has no else branch. A new SecurityEventType will not compile until it is
            // given a category here.
            SecurityEventType.MALICIOUS_THREAT_DETECTED,
            SecurityEventType.HIGH_RISK_THREAT_DETECTED,
            SecurityEventType.THREAT_FEED_VERIFICATION_FAILED,
            SecurityEventType.PHISHING_URL_BLOCKED,
            SecurityEventType.ACTIONABLE_PRIVACY_FINDING,
            SecurityEventType.IDENTITY_BREACH_DETECTED -> prefs.securityAlertsEnabled

            SecurityEventType.SCAN_COMPLETED,
            SecurityEventType.SCAN_FAILED,
            SecurityEventType.PRIVACY_ASSESSMENT_COMPLETED,
            SecurityEventType.SCHEDULED_TASK_FAILED -> prefs.scanActivityEnabled

            SecurityEventType.THREAT_FEED_UPDATED,
            SecurityEventType.THREAT_FEED_STALE -> prefs.protectionUpdatesEnabled

            SecurityEventType.SCHEDULED_TASK_DEFERRED,
            SecurityEventType.NOTIFICATION_PERMISSION_UNAVAILABLE -> prefs.scheduledRemindersEnabled
        }

        // The category opt-out runs first, so it suppresses even CRITICAL events, unlike quiet
        // hours.
        if (!isCategoryEnabled) {
            return NotificationDecision.SUPPRESS_DISABLED_BY_USER
        }

        // 2. Suppress informational events if informational flag is off
        if (event.severity == SecurityEventSeverity.INFO && !prefs.informationalNotificationsEnabled) {
            return NotificationDecision.SUPPRESS_LOW_IMPORTANCE
        }

        // 3. Deduplication check by deduplicationKey, severity and timestamp
        if (deduplicationStore.shouldSuppress(event.deduplicationKey, event.severity, event.timestampEpochMs)) {
            // This runs before the quiet-hours check, so an event later held back by quiet hours
            // has still been passed to the store.
            return NotificationDecision.SUPPRESS_DUPLICATE
        }

        // 4. Quiet Hours Check (suppress non-Critical alerts if time is within quiet hours)
        if (prefs.quietHoursEnabled && event.severity != SecurityEventSeverity.CRITICAL) {
            // HOUR_OF_DAY is 0 to 23 in the calendar's own time zone.
            val currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY)
            if (isHourInQuietWindow(currentHour, prefs.quietHoursStartHour, prefs.quietHoursEndHour)) {
                return NotificationDecision.SUPPRESS_QUIET_HOURS
            }
        }

        return NotificationDecision.DISPATCH
    }

    /**
     * Returns the title and content to show on the lock screen.
     * When redaction is enabled, the event details are replaced by a generic severity-based message.
     */
    fun sanitizeForLockScreen(event: SecurityEvent): Pair<String, String> {
        val prefs = preferencesRepo.getPreferences()

        if (!prefs.redactLockScreenContent) {
            // With redaction off, the full summary appears on the lock screen.
            return Pair(event.eventType.displayName, event.summary)
        }

        val severity = event.severity
        val safeTitle = when (severity) {
            SecurityEventSeverity.CRITICAL -> "LormeNo Security Alert"
            SecurityEventSeverity.HIGH -> "LormeNo Review Required"
            else -> "LormeNo Notification"
        }

        // The message is the same for every severity; only the title shows how serious the event
        // is.
        val safeMessage = "Security issue detected. Unlock your device to review details."
        return Pair(safeTitle, safeMessage)
    }

    /**
     * The start hour is inclusive and the end hour exclusive. For 22 to 7, hours 23 and 6 are
     * quiet and 7 is not. For 9 to 17, hours 9 to 16 are quiet. When start equals end, the window
     * is empty and no hour is ever quiet.
     */
    private fun isHourInQuietWindow(hour: Int, startHour: Int, endHour: Int): Boolean {
        // Handle day-wrapping ranges (e.g. 22:00 to 07:00) and same-day starts (09:00 to 17:00)
        return if (startHour <= endHour) {
            hour in startHour until endHour
        } else {
            hour >= startHour || hour < endHour
        }
    }
}
