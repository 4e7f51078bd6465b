/*
 * Breach check outcomes; BreachCheckResult derives the first two from isBreached.
 */
package com.lormeno.security.privacy

enum class BreachCheckStatus {
    BREACHES_FOUND,
    NO_MATCH_FOUND,
    CHECK_UNAVAILABLE,
    NOT_CONFIGURED,
    CONSENT_REQUIRED
}
