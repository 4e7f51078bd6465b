/*
 * Holds one assessment's results. The three severity counts are recomputed from findings on every
 * read, so they always match the list; other severities are not counted.
 */
package com.lormeno.security.privacy

data class PrivacyAssessmentSummary(
    val assessmentId: String,
    val completedAtEpochMs: Long,
    val totalAppsInspected: Int,
    val systemAppsExcluded: Int,
    val appsWithSensitivePermissionsCount: Int,
    val findings: List<PrivacyFinding>,
    val platformLimitations: List<String>
) {
    val criticalCount: Int get() = findings.count { it.severity == PrivacySeverity.CRITICAL }
    val highCount: Int get() = findings.count { it.severity == PrivacySeverity.HIGH }
    val mediumCount: Int get() = findings.count { it.severity == PrivacySeverity.MEDIUM }
}
