package com.lormeno.security.privacy

/**
 * Breached data incident record.
 */
data class BreachIncident(
    val sourceName: String,
    val breachDate: String,
    val compromisedData: List<String>,
    val description: String
)
