/*
 * Holds one engine scan's outcome: target identity, timing, verdict, findings and lists of
 * completed, skipped and failed checks. Duration and the clean or threat flags are derived from
 * those stored values.
 */
package com.lormeno.security.engine.model

import com.lormeno.security.domain.model.Verdict
import kotlin.ranges.coerceAtLeast

/** Result of a single engine scan. */
data class EngineScanResult(
    val scanId: String,
    val scanType: EngineScanType,
    val targetIdentifier: String,
    val targetDisplayName: String,
    val targetSizeBytes: Long,
    val sha256: String?,
    val startTimeMillis: Long,
    val endTimeMillis: Long,
    val verdict: Verdict,
    val findings: List<DetectionFinding>,
    val checksCompleted: List<String>,
    val checksSkipped: List<String>,
    val errors: List<String>,
    val engineVersion: String = "1.4.0-core",
    val threatDbVersion: Long = 1045L,
    val signatureCount: Int = 0
) {
    /**
     * Clamped at zero, so end 900 and start 1000 give 0 rather than -100.
     */
    val durationMs: Long get() = (endTimeMillis - startTimeMillis).coerceAtLeast(0L)
    val isClean: Boolean get() = verdict == Verdict.NO_KNOWN_THREAT_DETECTED
    /**
     * HIGH_RISK and CONFIRMED_MALICIOUS both count as threats; any verdict other than these and
     * NO_KNOWN_THREAT_DETECTED leaves both flags false.
     */
    val hasThreats: Boolean get() = verdict == Verdict.CONFIRMED_MALICIOUS || verdict == Verdict.HIGH_RISK
}
