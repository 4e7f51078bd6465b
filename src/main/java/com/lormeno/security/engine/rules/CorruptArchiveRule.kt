/*
 * Turns an APK inspection that ended in the Corrupted state into a finding that marks the target
 * as not inspectable, with medium severity and a dismiss-warning remediation. Any other inspection
 * state, including a missing one, yields null, so this rule never fires together with the rules
 * that require a Success result.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.ThreatSeverity

/**
 * Holds no mutable state: every property is a constant, and evaluate reads only its argument plus
 * the clock, which it uses for the finding id.
 */
class CorruptArchiveRule : DetectionRule {
    override val ruleId: String = "RULE-STRUCT-CORRUPT-001"
    override val ruleVersion: String = "1.0"
    override val description: String = "Flags corrupted archives, path traversal attempts, or decompression bombs."
    override val falsePositiveConsiderations: String = "None. Malformed archives cannot be safely verified."

    override fun evaluate(context: AnalysisContext): DetectionFinding? {
        // The safe cast gives null both when apkInspection is null and when it is another
        // ApkInspectionResult subtype, and either case ends the rule with no finding.
        val corrupted = context.apkInspection as? ApkInspectionResult.Corrupted ?: return null
        // The verdict is UNABLE_TO_INSPECT rather than a malicious one, because the archive could
        // not be examined. corrupted.error feeds both the threat name suffix and the evidence
        // value.
        return DetectionFinding(
            id = "finding_${System.currentTimeMillis()}_corrupt",
            ruleId = ruleId,
            targetType = context.targetType,
            targetIdentifier = context.targetIdentifier,
            targetDisplayName = context.targetDisplayName,
            verdict = Verdict.UNABLE_TO_INSPECT,
            severity = ThreatSeverity.MEDIUM,
            confidence = 0.9f,
            threatName = "Structural.Anomaly.${corrupted.error}",
            description = "Archive could not be safely inspected: ${corrupted.message}",
            evidence = listOf(
                EvidenceItem("CORRUPT_ARCHIVE_HEADER", corrupted.error, mapOf("details" to corrupted.message))
            ),
            remediation = RemediationGuidance(
                action = RemediationAction.DISMISS_WARNING,
                headline = "File Inspection Incomplete",
                rationale = "The file has malformed headers or exceeds decompression limits. Do not open or install."
            )
        )
    }
}
