/*
 * Holds the privacy screen's state as one immutable value covering app permission audits, advisor
 * findings, the vault, breach monitoring, identity protection and advisor messaging. Every field
 * is a val, so changing any field means producing a new instance, for example through the
 * generated copy().
 */
package com.lormeno.security.ui.privacy

import com.lormeno.security.privacy.BreachCheckResult
import com.lormeno.security.privacy.IdentityRecommendation
import com.lormeno.security.privacy.PrivacyEngineStatus
import com.lormeno.security.privacy.PrivacyFinding

/**
 * Every parameter has a default, so PrivacyUiState() gives the starting state: status NOT_CHECKED,
 * empty lists, zero counts, a vault treated as configured, no breach result yet and the ready
 * message.
 */
data class PrivacyUiState(
    val currentStatus: PrivacyEngineStatus = PrivacyEngineStatus.NOT_CHECKED,
    
    // 1. App Privacy Flow
    val permissionAudits: List<PermissionAuditItem> = emptyList(),
    val totalAppsInspected: Int = 0,
    val appsWithSensitivePermissionsCount: Int = 0,
    
    // Privacy Advisor Findings
    val findings: List<PrivacyFinding> = emptyList(),
    
    // 2. Vault Flow
    val isVaultConfigured: Boolean = true,
    val vaultFilesCount: Int = 0,
    
    // 3. Breach Monitoring Flow
    val breachMonitoringEmail: String = "user@example.com",
    val isBreachChecking: Boolean = false,
    val breachResult: BreachCheckResult? = null,
    
    // 4. Identity Protection Flow
    val identityConsentGranted: Boolean = false,
    val recommendations: List<IdentityRecommendation> = emptyList(),
    
    // 5. Privacy Advisor Messaging
    val statusMessage: String = "Privacy Engine Ready. Tap 'Run Audit' to inspect installed app permissions.",
    val platformLimitations: List<String> = emptyList(),
    val dataHandlingNotice: String = "LormeNo collects zero browsing history, contact books, or personal files. All audits are computed locally on your device."
)
