/*
 * Holds one inspected target's verdict, free-text severity, details and remediation guidance,
 * keyed by id.
 */
package com.lormeno.security.domain.model

data class ScanFinding(
    val id: String,
    val targetName: String,
    val targetType: String,
    val verdict: Verdict,
    val severity: String,
    val details: String,
    val remediationGuidance: String
)
