package com.lormeno.security.privacy

/**
 * A specific, discrete security/privacy observation returned as part of an assessment.
 *
 * @property findingId Identifier of this finding.
 * @property ruleId Identifier of the rule that evaluated the condition.
 * @property ruleVersion Version of the rule that evaluated the condition.
 * @property packageName Target package name associated with this finding.
 * @property appName Human-readable application name.
 * @property category Classified [PermissionCategory].
 * @property severity Calculated [PrivacySeverity].
 * @property title Human-readable headline title.
 * @property explanation Detailed explanation describing why this represents a risk.
 * @property evidence List of explicit evidence components detected.
 * @property recommendation Direct threat mitigation suggestion.
 * @property detectedAtEpochMs Timestamp when the check evaluated this finding.
 * @property isResolved Flag indicating whether this finding is resolved.
 */
data class PrivacyFinding(
    val findingId: String,
    val ruleId: String,
    val ruleVersion: String = "1.0",
    val packageName: String,
    val appName: String,
    val category: PermissionCategory,
    val severity: PrivacySeverity,
    val title: String,
    val explanation: String,
    val evidence: List<String>,
    val recommendation: String,
    val detectedAtEpochMs: Long = System.currentTimeMillis(),
    val isResolved: Boolean = false
)
