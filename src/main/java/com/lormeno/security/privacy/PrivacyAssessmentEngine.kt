/*
 * Turns a list of installed apps into one summary by running every rule on every app and keeping
 * the non-null findings. Results are ordered by severity, and a fixed list of platform caveats is
 * always attached, even for an empty input.
 */
package com.lormeno.security.privacy

import java.util.UUID

class PrivacyAssessmentEngine(
    private val rules: List<PrivacyRiskRule> = PrivacyRuleRegistry.activeRules
) {

    /**
     * Assesses a list of installed applications and aggregates sensitive permission risks.
     */
    fun assess(
        installedApps: List<InstalledAppPrivacyInfo>,
        systemAppsExcludedCount: Int = 0
    ): PrivacyAssessmentSummary {
        val findings = mutableListOf<PrivacyFinding>()
        // Counts apps that have any sensitive permission, whether or not a rule produced a finding
        // for them.
        var appsWithSensitive = 0

        for (app in installedApps) {
            if (app.sensitivePermissions.isNotEmpty()) {
                appsWithSensitive++
            }

            // One app can yield several findings, one for each rule that returns non-null.
            for (rule in rules) {
                val finding = rule.evaluate(app)
                if (finding != null) {
                    findings.add(finding)
                }
            }
        }

        val limitations = listOf(
            "Android sandboxing prevents third-party apps from reading other applications' internal storage.",
            "LormeNo analyzes declared and runtime-granted permissions, but cannot monitor live sensor hardware streams in the background.",
            "Real-time sensor access history is managed natively by Android Privacy Dashboard (Settings > Security & Privacy).",
            "LormeNo cannot silently revoke another app's permissions; actions must be confirmed in system settings."
        )

        // The id is "assess_" plus the first 12 hex digits of a UUID with its dashes removed, 19
        // characters in all.
        return PrivacyAssessmentSummary(
            assessmentId = "assess_" + UUID.randomUUID().toString().replace("-", "").take(12),
            completedAtEpochMs = System.currentTimeMillis(),
            totalAppsInspected = installedApps.size,
            systemAppsExcluded = systemAppsExcludedCount,
            appsWithSensitivePermissionsCount = appsWithSensitive,
            findings = findings.sortedByDescending { it.severity.ordinal },
            platformLimitations = limitations
        )
    }
}
