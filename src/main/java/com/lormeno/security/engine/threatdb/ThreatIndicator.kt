/*
 * Immutable record of one threat indicator. ThreatDatabase files it by indicatorType, and
 * revocation creates a copy with isRevoked and a reason set instead of changing the original.
 */
package com.lormeno.security.engine.threatdb

import com.lormeno.security.engine.model.ThreatSeverity

data class ThreatIndicator(
    val indicatorId: String,
    val indicatorType: String, // "BINARY_HASH", "CERT_FINGERPRINT", "PACKAGE_NAME"
    val indicatorValue: String,
    val threatName: String,
    val threatCategory: String,
    val severity: ThreatSeverity,
    val confidence: Float,
    val source: String,
    val feedVersion: Long,
    val firstSeenEpochMs: Long,
    val isRevoked: Boolean = false,
    val revocationReason: String? = null
)
