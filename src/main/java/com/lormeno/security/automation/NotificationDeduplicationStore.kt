package com.lormeno.security.automation

import java.util.concurrent.ConcurrentHashMap

class NotificationDeduplicationStore(
    private val defaultCooldownMs: Long = 3_600_000L // 1 hour
) {
    private data class DeduplicationEntry(
        val timestampEpochMs: Long,
        val highestSeverity: SecurityEventSeverity
    )

    private val cache = ConcurrentHashMap<String, DeduplicationEntry>()

    /**
     * Returns true only within the cooldown at equal or lower severity; suppressed calls keep the
     * stored timestamp, so the window runs from the last alert.
     */
    fun shouldSuppress(
        deduplicationKey: String,
        severity: SecurityEventSeverity,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        val entry = cache[deduplicationKey]
        if (entry == null) {
            cache[deduplicationKey] = DeduplicationEntry(nowMs, severity)
            return false
        }

        /**
         * Strictly greater: an event exactly 3_600_000 ms later is still suppressed, one at
         * 3_600_001 ms is not.
         */
        if (nowMs - entry.timestampEpochMs > defaultCooldownMs) {
            // Passed the suppression window
            cache[deduplicationKey] = DeduplicationEntry(nowMs, severity)
            return false
        }

        // Check if severity increased within the window
        if (severity.ordinal < entry.highestSeverity.ordinal) {
            // Event severity escalated since last alert! DO NOT suppress.
            cache[deduplicationKey] = DeduplicationEntry(nowMs, severity)
            return false
        }

        // Within window and severity hasn't gone up, suppress
        return true
    }

    fun clear() {
        cache.clear()
    }
}
