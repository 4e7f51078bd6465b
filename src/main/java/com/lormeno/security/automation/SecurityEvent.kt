package com.lormeno.security.automation

/**
 * Represents a discrete, non-executable security notification event.
 * All notifications and active threat history map to this structure.
 */
data class SecurityEvent(
    val eventId: String,
    val eventType: SecurityEventType,
    val severity: SecurityEventSeverity,
    val timestampEpochMs: Long = System.currentTimeMillis(),
    val source: String,
    val sourceEntityId: String? = null,
    val relatedHash: String? = null,
    val summary: String,
    val recommendedAction: String,
    val deduplicationKey: String,
    val isRead: Boolean = false,
    val isDismissed: Boolean = false,
    val resolutionState: String? = null
)
