/*
 * Holds an immutable snapshot of the privacy screen. It carries the audit status and counts, the
 * latest summary and findings, the breach result, a progress flag, a message, preferences and
 * identity recommendations, and its defaults describe an audit that has not yet run.
 */
package com.lormeno.security.privacy

data class PrivacyProtectionState(
    val status: PrivacyEngineStatus = PrivacyEngineStatus.NOT_CHECKED,
    val totalAppsInspected: Int = 0,
    val appsWithSensitivePermissionsCount: Int = 0,
    val latestSummary: PrivacyAssessmentSummary? = null,
    val findings: List<PrivacyFinding> = emptyList(),
    val breachResult: BreachCheckResult? = null,
    val isChecking: Boolean = false,
    val statusMessage: String = "Privacy Engine Ready. Tap 'Run Audit' to inspect installed app permissions.",
    val preferences: PrivacyUserPreferences = PrivacyUserPreferences(),
    val identitySafetyRecommendations: List<IdentityRecommendation> = emptyList()
)
