package com.lormeno.security.automation

/**
 * Severity classes defining escalation responses.
 */
enum class SecurityEventSeverity {
    /**
     * Declared most severe first, so a lower ordinal means higher severity.
     */
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
    INFO
}
