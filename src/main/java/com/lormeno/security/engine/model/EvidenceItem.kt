/*
 * Pairs an evidence type and description with optional key-value details, empty by default.
 */
package com.lormeno.security.engine.model

data class EvidenceItem(
    val type: String,
    val description: String,
    val technicalDetails: Map<String, String> = emptyMap()
)
