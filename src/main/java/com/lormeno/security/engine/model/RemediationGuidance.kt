package com.lormeno.security.engine.model

/** Recommendation and metadata required to launch safe remediation intents. */
data class RemediationGuidance(
    val action: RemediationAction,
    val headline: String,
    val rationale: String,
    val intentAction: String? = null,
    val targetPackageName: String? = null
)
