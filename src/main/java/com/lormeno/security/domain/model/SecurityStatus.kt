/*
 * Lists device protection states, each pairing a short title with a one-sentence subtitle for
 * display.
 */
package com.lormeno.security.domain.model

enum class SecurityStatus(val title: String, val subtitle: String) {
    PROTECTED("Protected", "All real-time defenses are operational and definitions are active."),
    ACTION_NEEDED("Action Needed", "Potential vulnerabilities or uninspected items detected."),
    /**
     * Transitional state whose title ends in an ellipsis while inspection is under way.
     */
    CHECKING("Checking...", "Inspecting device security posture."),
    UNABLE_TO_VERIFY("Unable to Verify", "Scan engine is offline or database is uninitialized.")
}
