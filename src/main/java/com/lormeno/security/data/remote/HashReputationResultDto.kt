/*
 * Reports one hash's verdict and confidence, where threat name and severity may be null.
 */
package com.lormeno.security.data.remote

data class HashReputationResultDto(
    val sha256: String,
    val verdict: String,
    val threat_name: String?,
    val severity: String?,
    val confidence: Float,
    val is_known_threat: Boolean,
)
