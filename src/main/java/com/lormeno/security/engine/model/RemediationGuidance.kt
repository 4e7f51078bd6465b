package com.lormeno.security.engine.model

/** Recommendation and metadata required to launch safe remediation intents. */
data class RemediationGuidance(
    val action: RemediationAction,
    val title: String,
    val instructions: String,
    val intentAction: String? = null,
    val intentPackage: String? = null
)
