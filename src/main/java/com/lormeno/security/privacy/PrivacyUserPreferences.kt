/*
 * Holds user privacy choices; defaults are no consent, 30-day retention, diagnostics off,
 * auto-purge on.
 */
package com.lormeno.security.privacy

data class PrivacyUserPreferences(
    val identityBreachConsentGranted: Boolean = false,
    val privacyRetentionDays: Int = 30,
    val allowPrivacyDiagnostics: Boolean = false,
    val autoPurgeStaleFindings: Boolean = true
)
