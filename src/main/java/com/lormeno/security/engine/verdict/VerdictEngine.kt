/*
 * Reduces a list of detection findings to one overall verdict using a fixed precedence:
 * CONFIRMED_MALICIOUS first, then HIGH_RISK, SUSPICIOUS, UNABLE_TO_INSPECT and
 * VULNERABLE_CONFIGURATION, otherwise NO_KNOWN_THREAT_DETECTED.
 */
package com.lormeno.security.engine.verdict

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.model.DetectionFinding

class VerdictEngine {

    fun computeOverallVerdict(findings: List<DetectionFinding>): Verdict {
        if (findings.isEmpty()) return Verdict.NO_KNOWN_THREAT_DETECTED

        if (findings.any { it.verdict == Verdict.CONFIRMED_MALICIOUS }) {
            return Verdict.CONFIRMED_MALICIOUS
        }

        if (findings.any { it.verdict == Verdict.HIGH_RISK }) {
            return Verdict.HIGH_RISK
        }

        if (findings.any { it.verdict == Verdict.SUSPICIOUS }) {
            return Verdict.SUSPICIOUS
        }

        // UNABLE_TO_INSPECT outranks VULNERABLE_CONFIGURATION, so findings
        // [VULNERABLE_CONFIGURATION, UNABLE_TO_INSPECT] yield UNABLE_TO_INSPECT. A non-empty list
        // whose verdicts match none of these checks falls through to NO_KNOWN_THREAT_DETECTED.
        if (findings.any { it.verdict == Verdict.UNABLE_TO_INSPECT }) {
            return Verdict.UNABLE_TO_INSPECT
        }

        if (findings.any { it.verdict == Verdict.VULNERABLE_CONFIGURATION }) {
            return Verdict.VULNERABLE_CONFIGURATION
        }

        return Verdict.NO_KNOWN_THREAT_DETECTED
    }
}
