/*
 * Records one completed scan: checked, skipped and failed item counts, an overall verdict and
 * per-target findings.
 */
package com.lormeno.security.domain.model

data class ScanSummary(
    val scanId: String,
    val scanType: String,
    val completedAt: String,
    val itemsChecked: Int,
    val itemsSkipped: Int,
    val itemsFailed: Int,
    val verdict: Verdict,
    val findings: List<ScanFinding> = emptyList(),
    val engineVersion: String = "1.0.0-core",
    val threatDbVersion: Long = 1045L
)
