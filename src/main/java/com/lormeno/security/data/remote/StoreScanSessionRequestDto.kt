/*
 * Describes one scan session for a device: its type, overall verdict, item counts, start and end
 * timestamps and findings.
 */
package com.lormeno.security.data.remote

data class StoreScanSessionRequestDto(
    val device_identifier: String,
    val scan_type: String,
    val overall_verdict: String,
    val status: String = "completed",
    val items_checked: Int,
    val items_skipped: Int = 0,
    val items_failed: Int = 0,
    val engine_version: String = "1.0.0-core",
    val threat_db_version: Long = 1045L,
    val started_at: String,
    val completed_at: String,
    val findings: List<FindingDto> = emptyList()
)
