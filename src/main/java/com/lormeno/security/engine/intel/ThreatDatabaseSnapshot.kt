package com.lormeno.security.engine.intel

import com.lormeno.security.engine.threatdb.ThreatIndicator

/**
 * One feed version's indicators, keyed by indicator value. ThreatIndicatorStore never changes the
 * maps after publishing a snapshot.
 */
data class ThreatDatabaseSnapshot(
    val feedVersion: Long,
    val publishedEpochMs: Long,
    val sha256Index: Map<String, ThreatIndicator>,
    val certFingerprintIndex: Map<String, ThreatIndicator>,
    val packageIndex: Map<String, ThreatIndicator>
) {
    /**
     * All three indexes together, revoked entries included.
     */
    fun getTotalCount(): Int = sha256Index.size + certFingerprintIndex.size + packageIndex.size

    /** The same count, for callers that read it as a property. */
    val totalCount: Int
        @JvmName("totalCount") get() = getTotalCount()
}
