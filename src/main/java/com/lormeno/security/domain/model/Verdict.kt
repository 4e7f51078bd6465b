/*
 * Enumerates scan outcomes with display names, used both by each finding and by a whole scan
 * summary.
 */
package com.lormeno.security.domain.model

enum class Verdict(val displayName: String) {
    CONFIRMED_MALICIOUS("Confirmed Malicious"),
    HIGH_RISK("High Risk"),
    SUSPICIOUS("Suspicious"),
    VULNERABLE_CONFIGURATION("Vulnerable Configuration"),
    NO_KNOWN_THREAT_DETECTED("No Known Threat Detected"),
    UNABLE_TO_INSPECT("Unable to Inspect")
}
