package com.lormeno.security.engine.model

import com.lormeno.security.domain.model.Verdict

/**
 * Represents an evidence-backed detection assessment against an analysis target.
 *
 * @param id Unique assessment identifier.
 * @param ruleId Rule/checker ID that triggered the finding.
 * @param targetType Target type.
 * @param targetIdentifier Identifier of the target.
 * @param targetDisplayName Target display label.
 * @param verdict Final classification verdict.
 * @param severity Categorized threat severity level.
 * @param confidence Confidence level.
 * @param threatName Identified threat family or malware name.
 * @param description Human-readable description of the finding.
 * @param evidence Factual evidence metadata gathered.
 * @param remediation Recommended remediation or follow-up.
 * @param isVerifiedThreat True if this is verified as malicious.
 */
data class DetectionFinding(
    val id: String,
    val ruleId: String,
    val targetType: TargetType,
    val targetIdentifier: String,
    val targetDisplayName: String,
    val verdict: Verdict,
    val severity: ThreatSeverity,
    val confidence: Float,
    val threatName: String,
    val description: String,
    val evidence: List<EvidenceItem>,
    val remediation: RemediationGuidance,
    val isVerifiedThreat: Boolean = false
)
