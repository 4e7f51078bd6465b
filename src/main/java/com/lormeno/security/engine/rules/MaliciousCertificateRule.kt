/*
 * Checks each signing certificate fingerprint of a successfully inspected APK against the threat
 * database and reports the first match as CONFIRMED_MALICIOUS. Unlike the hash rule, severity is
 * fixed at HIGH whatever the record says, while confidence and threat name come from the match.
 */
package com.lormeno.security.engine.rules

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.ThreatSeverity

class MaliciousCertificateRule : DetectionRule {
    override val ruleId: String = "RULE-CERT-001"
    override val ruleVersion: String = "1.0"
    override val description: String = "Developer signing certificate matches known compromised or malicious signing keys."
    override val falsePositiveConsiderations: String = "Compromised OEM keys may sign older legitimate samples, requires version correlation."

    override fun evaluate(context: AnalysisContext): DetectionFinding? {
        val apk = context.apkInspection as? ApkInspectionResult.Success ?: return null
        
        // Fingerprints are tried in list order and the loop returns on the first hit. With two
        // known-bad certificates, only the earlier one appears in the evidence and the later one
        // is never looked up.
        for (fp in apk.signingCertFingerprints) {
            // A miss moves on to the next fingerprint instead of ending the rule.
            val match = context.threatDatabase.lookupCertFingerprint(fp) ?: continue
            
            return DetectionFinding(
                id = "finding_${System.currentTimeMillis()}_cert",
                ruleId = ruleId,
                targetType = context.targetType,
                targetIdentifier = context.targetIdentifier,
                targetDisplayName = context.targetDisplayName,
                verdict = Verdict.CONFIRMED_MALICIOUS,
                severity = ThreatSeverity.HIGH,
                confidence = match.confidence,
                threatName = match.threatName,
                description = "Package is signed by a certificate linked to threat group: ${match.threatName}.",
                evidence = listOf(
                    EvidenceItem("MALICIOUS_CERT_FINGERPRINT", "Cert Fingerprint: $fp", mapOf("cert_fingerprint" to fp, "threat" to match.threatName))
                ),
                remediation = RemediationGuidance(
                    action = RemediationAction.DELETE_FILE,
                    headline = "Remove Untrusted Package",
                    rationale = "This package is signed by an unauthorized developer certificate. Do not install."
                ),
                isVerifiedThreat = true
            )
        }
        // Reached when the fingerprint list is empty or no fingerprint matched.
        return null
    }
}
