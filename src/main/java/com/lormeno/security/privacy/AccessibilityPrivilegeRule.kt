/*
 * A privacy rule that flags an app whose declared permissions mention BIND_ACCESSIBILITY_SERVICE.
 * For such an app it returns one CRITICAL finding with an explanation, evidence and a
 * recommendation, and for any other app it returns null.
 */
package com.lormeno.security.privacy

import java.util.UUID

class AccessibilityPrivilegeRule : PrivacyRiskRule {
    /**
     * ruleId feeds the finding id below, so changing it changes every id this rule produces and
     * breaks the match with earlier dismissals.
     */
    override val ruleId: String = "RULE-PRIV-001"
    override val ruleVersion: String = "1.0"
    override val title: String = "Accessibility Automation Control"
    /**
     * Every finding this rule returns copies this severity unchanged.
     */
    override val defaultSeverity: PrivacySeverity = PrivacySeverity.CRITICAL
    override val description: String = "Accessibility services can read active screen contents and observe touch inputs."

    override fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding? {
        // Matching is a case-insensitive substring test, so any declared name that contains the
        // text counts, not only the exact android.permission name. The provider adds the
        // permissions guarding an app's services to declaredPermissions, which is how this name
        // reaches the list.
        val hasAccessibility = app.declaredPermissions.any { it.contains("BIND_ACCESSIBILITY_SERVICE", ignoreCase = true) }
        if (!hasAccessibility) return null

        // The id is "priv_" plus the first 8 characters of a UUID named by rule and package, so
        // evaluating the same app twice gives the same id and a dismissal outlasts the next audit.
        return PrivacyFinding(
            findingId = "priv_" + UUID.nameUUIDFromBytes("$ruleId:${app.packageName}".toByteArray()).toString().take(8),
            ruleId = ruleId,
            ruleVersion = ruleVersion,
            packageName = app.packageName,
            appName = app.appName,
            category = PermissionCategory.ACCESSIBILITY,
            severity = defaultSeverity,
            title = "Holds Accessibility Control Privileges",
            explanation = "${app.appName} requests Accessibility Services. Unless this application is a dedicated accessibility tool, this privilege enables full UI inspection and background interaction.",
            evidence = listOf("Declared: android.permission.BIND_ACCESSIBILITY_SERVICE"),
            recommendation = "Verify if ${app.appName} genuinely requires accessibility capabilities. Revoke in Settings > Accessibility if unfamiliar."
        )
    }
}
