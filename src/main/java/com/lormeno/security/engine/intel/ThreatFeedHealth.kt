/*
 * Holds the outcome of one threat feed health check: its status, version, age and flags.
 */
package com.lormeno.security.engine.intel

data class ThreatFeedHealth(
    val status: ThreatFeedStatus,
    val activeVersion: Long,
    val ageDays: Long,
    val isStale: Boolean,
    val isExpired: Boolean,
    val message: String,
)
