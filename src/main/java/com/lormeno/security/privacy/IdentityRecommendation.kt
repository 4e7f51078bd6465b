package com.lormeno.security.privacy

/**
 * Identity protection safety recommendation card.
 */
data class IdentityRecommendation(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val officialHelpUrl: String? = null
)
