/*
 * Immutable record for one protection feature: display text fields plus enabled and available
 * flags, both false unless passed.
 */
package com.lormeno.security.ui.protection

data class ProtectionItem(
    val id: String,
    val title: String,
    val purpose: String,
    val status: String,
    val implementationStatus: String,
    val requiredPermissions: String,
    val whatItChecks: String,
    val isEnabled: Boolean = false,
    val isAvailable: Boolean = false
)
