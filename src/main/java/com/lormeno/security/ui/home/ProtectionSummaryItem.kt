package com.lormeno.security.ui.home

/**
 * Active protections summary status.
 */
data class ProtectionSummaryItem(
    val title: String,
    val description: String,
    val statusText: String,
    val isOperational: Boolean
)
