/*
 * Rates the active threat feed from its configuration state and age, producing a ThreatFeedHealth.
 * The checks run in a fixed order: not configured, never updated, expired, stale, then up to date.
 * Age is the time from publish to now, counted in whole days.
 */
package com.lormeno.security.engine.intel

import java.util.concurrent.TimeUnit

class ThreatFeedHealthMonitor(
    private val staleThresholdDays: Long = 7L,
    private val expiredThresholdDays: Long = 30L,
) {

    fun assessHealth(
        activeVersion: Long,
        publishedEpochMs: Long,
        currentTimeMs: Long = System.currentTimeMillis(),
        isConfigured: Boolean = true,
    ): ThreatFeedHealth {
        if (!isConfigured) {
            return ThreatFeedHealth(
                status = ThreatFeedStatus.NOT_CONFIGURED,
                activeVersion = activeVersion,
                ageDays = 0L,
                isStale = false,
                isExpired = false,
                message = "Threat intelligence remote server is not configured."
            )
        }

        // A version or publish time of zero or less counts as never updated. The result then
        // reports version 0 and sets both flags.
        if (activeVersion <= 0L || publishedEpochMs <= 0L) {
            return ThreatFeedHealth(
                status = ThreatFeedStatus.NEVER_UPDATED,
                activeVersion = 0L,
                ageDays = 0L,
                isStale = true,
                isExpired = true,
                message = "Threat intelligence has never been updated."
            )
        }

        // A publish time in the future is clamped to zero age so it never goes negative.
        val ageMs = (currentTimeMs - publishedEpochMs).coerceAtLeast(0L)
        // toDays truncates, so an age of 7 days 23 hours yields 7.
        val ageDays = TimeUnit.MILLISECONDS.toDays(ageMs)

        // The thresholds are strict: with the default of 30, an age of 30 is not expired but 31
        // is. Expired is tested first, so it takes priority over stale.
        if (ageDays > expiredThresholdDays) {
            return ThreatFeedHealth(
                status = ThreatFeedStatus.EXPIRED,
                activeVersion = activeVersion,
                ageDays = ageDays,
                isStale = true,
                isExpired = true,
                message = "Threat definitions are $ageDays days old and expired. An immediate update is recommended."
            )
        }

        // With the defaults, ages 8 through 30 end up here.
        if (ageDays > staleThresholdDays) {
            return ThreatFeedHealth(
                status = ThreatFeedStatus.STALE,
                activeVersion = activeVersion,
                ageDays = ageDays,
                isStale = true,
                isExpired = false,
                message = "Threat definitions are $ageDays days old (stale). Check for updates."
            )
        }

        return ThreatFeedHealth(
            status = ThreatFeedStatus.UP_TO_DATE,
            activeVersion = activeVersion,
            ageDays = ageDays,
            isStale = false,
            isExpired = false,
            message = "Threat definitions are up to date (Version $activeVersion)."
        )
    }
}
