/*
 * Reports CONFIRMED_MALICIOUS when the target's SHA-256 is found in the threat database, copying
 * the match's severity, confidence and threat name into the finding. It is the only rule here that
 * does not read the APK inspection, so it applies to any target type that has a hash. The
 * remediation then depends on whether the target is an installed package.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.TargetType
import com.lormeno.security.engine.model.ThreatSeverity

class KnownHashMatchRule : DetectionRule {
    override val ruleId: String = "RULE-HASH-001"
    override val ruleVersion: String = "1.0"
    override val description: String = "Matches a verified known malicious SHA-256 binary hash in active definitions."
    override val falsePositiveConsiderations: String = "Low false-positive rate. Indicators are vetted and subject to revocation."

    override fun evaluate(context: AnalysisContext): DetectionFinding? {
        // A target without a computed hash is skipped. The hash string goes to the lookup
        // unchanged, with no case or format conversion here.
        val hash = context.sha256Hex ?: return null
        // A null lookup result means there is no matching record, so no finding is made.
        val match = context.threatDatabase.lookupSha256(hash) ?: return null

        // Evidence records the hash, indicator id, source and feed version (stored as a string) so
        // that the finding can be traced to the definition that produced it. Like the certificate
        // rule, this finding is marked isVerifiedThreat.
        return DetectionFinding(
            id = "finding_${System.currentTimeMillis()}_hash",
            ruleId = ruleId,
            targetType = context.targetType,
            targetIdentifier = context.targetIdentifier,
            targetDisplayName = context.targetDisplayName,
            verdict = Verdict.CONFIRMED_MALICIOUS,
            severity = match.severity,
            confidence = match.confidence,
            threatName = match.threatName,
            description = "Cryptographic SHA-256 matches verified malware record: ${match.threatName} (Category: ${match.threatCategory}).",
            evidence = listOf(
                EvidenceItem(
                    type = "EXACT_HASH_MATCH",
                    description = "SHA-256: $hash",
                    technicalDetails = mapOf(
                        "hash" to hash,
                        "threat_id" to match.indicatorId,
                        "source" to match.source,
                        "feed_version" to match.feedVersion.toString()
                    )
                )
            ),
            remediation = RemediationGuidance(
                action = when (context.targetType) {
                    // An installed package is uninstalled by its targetIdentifier, which also
                    // becomes targetPackageName. Every other target type gets DELETE_FILE and
                    // a null uninstall target.
                    TargetType.INSTALLED_PACKAGE -> RemediationAction.UNINSTALL_PACKAGE
                    else -> RemediationAction.DELETE_FILE
                },
                headline = "Remove Malicious File",
                rationale = "Delete or uninstall this file immediately to prevent unauthorized data access or device compromise.",
                targetPackageName = if (context.targetType == TargetType.INSTALLED_PACKAGE) context.targetIdentifier else null
            ),
            isVerifiedThreat = true
        )
    }
}
