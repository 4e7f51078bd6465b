/*
 * Describes one verdict on a target, where confidence defaults to 1.0 and hash, threat name and
 * guidance may be null.
 */
package com.lormeno.security.data.remote

data class FindingDto(
    val target_type: String,
    val target_identifier: String,
    val target_sha256: String? = null,
    val verdict: String,
    val severity: String,
    val threat_name: String? = null,
    val confidence: Float = 1.0f,
    val remediation_guidance: String? = null,
)
