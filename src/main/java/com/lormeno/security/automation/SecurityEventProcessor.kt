package com.lormeno.security.automation

/**
 * Coordinates security events: stores them in memory, checks the notification
 * policy, and hands approved notifications to the dispatcher.
 */
class SecurityEventProcessor(
    val eventRepository: SecurityEventRepository,
    val policy: SecurityNotificationPolicy,
    val notificationManager: NotificationDispatcher
) {
    /**
     * Registers and processes a security subsystem event.
     * Returns true if the notification was actually delivered by the dispatcher.
     */
    fun processEvent(event: SecurityEvent): Boolean {
        // Step 1: Always record to the history log
        eventRepository.recordEvent(event)

        // Step 2: Apply active logic gating
        val decision = policy.evaluate(event)
        // Any decision other than DISPATCH ends here, but the event is already recorded, so
        // suppressed events still appear in history.
        if (decision != SecurityNotificationPolicy.NotificationDecision.DISPATCH) {
            return false
        }

        // Step 3: Sanitize lock screen view
        val (maskedTitle, maskedContent) = policy.sanitizeForLockScreen(event)

        // Step 4: Dispatch via notification channel and manager
        val notifId = event.deduplicationKey.hashCode() and 0x7FFFFFFF // Ensure valid positive ID
        // Masking the sign bit keeps the ID non-negative (a hash of -5 becomes 2147483643). Equal
        // deduplication keys always produce the same ID, and different keys may collide.
        return notificationManager.dispatchNotification(
            notificationId = notifId,
            channelId = event.eventType.channelId,
            title = event.eventType.displayName,
            content = event.summary,
            lockScreenTitle = maskedTitle,
            lockScreenContent = maskedContent,
            eventId = event.eventId
        )
    }
}
