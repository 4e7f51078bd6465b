package com.lormeno.security.privacy

/**
 * Defaults keep breach consent and diagnostics off, with 30-day retention.
 */
data class PrivacyUserPreferences(
    val identityBreachConsentGranted: Boolean = false,
    val retentionDays: Int = 30,
    val allowDiagnostics: Boolean = false,
    val autoPurgeStaleFindings: Boolean = true
)
