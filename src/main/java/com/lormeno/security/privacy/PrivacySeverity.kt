package com.lormeno.security.privacy

/**
 * Normalized severity scale for a privacy finding.
 */
enum class PrivacySeverity {
    /**
     * Constants go from least to most severe, so enum comparisons follow severity.
     */
    INFO,
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL
}
