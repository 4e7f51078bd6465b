package com.lormeno.security.engine.model

/** Numeric severity categorization of individual findings. */
enum class ThreatSeverity(val level: Int, val displayName: String) {
    /**
     * level equals ordinal, 0 through 4; inserting a severity mid-list breaks that equality.
     */
    INFO(0, "Informational"),
    LOW(1, "Low Risk"),
    MEDIUM(2, "Medium Risk"),
    HIGH(3, "High Risk"),
    CRITICAL(4, "Critical Threat")
}
