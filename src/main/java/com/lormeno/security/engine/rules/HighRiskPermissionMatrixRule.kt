/*
 * Flags an inspected APK whose declared permissions pair accessibility binding with overlay
 * drawing or with SMS receiving or reading, and returns a HIGH_RISK finding that recommends
 * deleting the file. It reads only the declared permission list from a Success inspection. The
 * three booleans decide whether the rule fires and which short labels appear in the description
 * and evidence.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.ThreatSeverity

class HighRiskPermissionMatrixRule : DetectionRule {
    override val ruleId: String = "RULE-PERM-MATRIX-001"
    override val ruleVersion: String = "1.1"
    override val description: String = "Application declares high-risk permissions commonly abused for keylogging, overlay hijacking, and 2FA interception."
    override val falsePositiveConsiderations: String = "Legitimate accessibility utilities may trigger this; requiring overlay/SMS combo prevents generic flagging."

    override fun evaluate(context: AnalysisContext): DetectionFinding? {
        val apk = context.apkInspection as? ApkInspectionResult.Success ?: return null
        val perms = apk.declaredPermissions

        // Matches need the exact full permission name, so a shortened or differently cased name
        // does not count.
        val hasAccessibility = perms.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")
        val hasOverlay = perms.contains("android.permission.SYSTEM_ALERT_WINDOW")
        // Either SMS permission is enough, and having both still adds only one SMS_INTERCEPT
        // label.
        val hasSms = perms.contains("android.permission.RECEIVE_SMS") || perms.contains("android.permission.READ_SMS")

        // Accessibility alone is not enough; it must be paired with overlay or SMS access
        if (hasAccessibility && (hasOverlay || hasSms)) {
            // Labels are added in a fixed order: accessibility, overlay, SMS. For example,
            // BIND_ACCESSIBILITY_SERVICE plus READ_SMS gives [BIND_ACCESSIBILITY_SERVICE,
            // SMS_INTERCEPT], which appears in that bracketed form in the description and as
            // "Permissions: BIND_ACCESSIBILITY_SERVICE, SMS_INTERCEPT" in the evidence.
            val abusedPerms = mutableListOf<String>()
            if (hasAccessibility) abusedPerms.add("BIND_ACCESSIBILITY_SERVICE")
            if (hasOverlay) abusedPerms.add("SYSTEM_ALERT_WINDOW")
            if (hasSms) abusedPerms.add("SMS_INTERCEPT")

            // Besides the matched labels, the evidence keeps the whole declared permission list
            // joined with semicolons.
            return DetectionFinding(
                id = "finding_${System.currentTimeMillis()}_perm_matrix",
                ruleId = ruleId,
                targetType = context.targetType,
                targetIdentifier = context.targetIdentifier,
                targetDisplayName = context.targetDisplayName,
                verdict = Verdict.HIGH_RISK,
                severity = ThreatSeverity.HIGH,
                confidence = 0.85f,
                threatName = "Heuristic.Android.SuspiciousOverlayAccessibilityMatrix",
                description = "Application declares a dangerous permission combination ($abusedPerms) frequently leveraged by mobile banking trojans to capture credentials and intercept 2FA tokens.",
                evidence = listOf(
                    EvidenceItem("DANGEROUS_PERM_COMBINATION", "Permissions: ${abusedPerms.joinToString(", ")}", mapOf("declared_permissions" to perms.joinToString(";")))
                ),
                remediation = RemediationGuidance(
                    action = RemediationAction.DELETE_FILE,
                    headline = "Caution: High-Risk Permission Demands",
                    rationale = "Verify the authenticity of this application before granting Accessibility permissions. If not an official tool, delete immediately."
                )
            )
        }
        // Accessibility alone, or overlay and SMS without accessibility, ends here with no
        // finding.
        return null
    }
}
