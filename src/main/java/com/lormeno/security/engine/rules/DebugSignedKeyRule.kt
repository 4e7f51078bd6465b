/*
 * Reports a low-severity SUSPICIOUS finding when a successfully inspected APK carries a debug
 * signature. The debug decision itself comes from the inspection result's isDebugSigned flag. This
 * rule only turns that flag into a finding, with the signer subjects as evidence and a
 * dismiss-warning remediation.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.ThreatSeverity

class DebugSignedKeyRule : DetectionRule {
    override val ruleId: String = "RULE-DEBUG-KEY-001"
    override val ruleVersion: String = "1.0"
    override val description: String = "Package is signed with default Android debug keys rather than an authorized production key."
    override val falsePositiveConsiderations: String = "Development builds trigger this; appropriate for warning users before installation."

    override fun evaluate(context: AnalysisContext): DetectionFinding? {
        // Corrupted or absent inspection results return null here, since signing data exists only
        // on the Success variant.
        val apk = context.apkInspection as? ApkInspectionResult.Success ?: return null
        if (apk.isDebugSigned) {
            // The evidence joins every signing certificate subject with semicolons, so two
            // subjects A and B are stored as the single value A;B under the key subjects.
            return DetectionFinding(
                id = "finding_${System.currentTimeMillis()}_debug_key",
                ruleId = ruleId,
                targetType = context.targetType,
                targetIdentifier = context.targetIdentifier,
                targetDisplayName = context.targetDisplayName,
                verdict = Verdict.SUSPICIOUS,
                severity = ThreatSeverity.LOW,
                confidence = 0.7f,
                threatName = "Policy.Android.DebugSignedPackage",
                description = "Package is signed with an Android debug certificate (androiddebugkey). This is not an official release.",
                evidence = listOf(
                    EvidenceItem("DEBUG_CERTIFICATE", "Signed with debug key", mapOf("subjects" to apk.signingCertSubjects.joinToString(";")))
                ),
                remediation = RemediationGuidance(
                    action = RemediationAction.DISMISS_WARNING,
                    headline = "Development Build Detected",
                    rationale = "Ensure you trust the author of this testing build before installing."
                )
            )
        }
        // A successfully inspected package whose isDebugSigned flag is false produces no finding.
        return null
    }
}
