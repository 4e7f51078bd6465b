package com.lormeno.security.privacy

/**
 * Full breach check report.
 */
data class BreachCheckResult(
    val queriedHashPrefix: String,
    val isBreached: Boolean,
    val incidentCount: Int,
    val incidents: List<BreachIncident>,
    val checkedAtEpochMs: Long = System.currentTimeMillis(),
    val serviceAttribution: String = "Licensed Breach Intelligence (k-Anonymity SHA-1)",
    val status: BreachCheckStatus = if (isBreached) BreachCheckStatus.BREACHES_FOUND else BreachCheckStatus.NO_MATCH_FOUND,
    val disclaimer: String = "A 'no match found' result does not prove an email address has never been exposed in unindexed or private breaches.",
    val recommendedActions: List<String> = emptyList()
)
