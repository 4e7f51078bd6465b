/*
 * Keeps the privacy screen's state in one StateFlow and changes it through a repository that may
 * be null. With no repository, the audit and breach-check calls return at once, the export calls
 * return null, and the other actions change only local state. An audit first sets CHECKING. It
 * then asks the repository for a summary and the installed apps, counts apps for each permission
 * row, and publishes the counts, the summary figures and a final status. Every update copies the
 * current state, so fields it does not name carry over.
 */
package com.lormeno.security.ui.privacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lormeno.security.privacy.PrivacyEngineStatus
import com.lormeno.security.privacy.PrivacyProtectionRepository
import com.lormeno.security.privacy.PermissionCategory
import com.lormeno.security.privacy.PermissionGrantState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The default of null lets the view model be built with no arguments, so each use of repository is
 * guarded by a null check or a safe call.
 */
class PrivacyViewModel(val repository: PrivacyProtectionRepository? = null) : ViewModel() {
    /**
     * The initial state lists the five audit rows with counts of zero, so the screen shows every
     * category before any audit runs.
     */
    private val _uiState = MutableStateFlow(
        PrivacyUiState(
            permissionAudits = listOf(
                PermissionAuditItem("Accessibility Control", PermissionCategory.ACCESSIBILITY, "CRITICAL", 0, "Apps with UI automation and keystroke visibility."),
                PermissionAuditItem("Screen Overlay (Draw over apps)", PermissionCategory.SYSTEM_ALERT_WINDOW, "HIGH", 0, "Apps capable of displaying floating windows."),
                PermissionAuditItem("Precise Location", PermissionCategory.LOCATION_FINE, "MEDIUM", 0, "Apps accessing GPS coordinates."),
                PermissionAuditItem("Camera & Microphone", PermissionCategory.CAMERA, "MEDIUM", 0, "Apps with hardware recording sensor access."),
                PermissionAuditItem("SMS & Text Messages", PermissionCategory.SMS, "HIGH", 0, "Apps with text message interception capability.")
            ),
            identityConsentGranted = repository?.preferencesRepo?.preferences?.value?.identityBreachConsentGranted ?: false,
            recommendations = repository?.identityRepo?.getIdentitySafetyRecommendations() ?: emptyList()
        )
    )
    val uiState: StateFlow<PrivacyUiState> = _uiState.asStateFlow()

    /**
     * This runs after the property initializer, so when a repository exists, the consent flag and
     * recommendations read here replace those in the initial state.
     */
    init {
        repository?.let { repo ->
            _uiState.value = _uiState.value.copy(
                identityConsentGranted = repo.preferencesRepo.preferences.value.identityBreachConsentGranted,
                recommendations = repo.identityRepo.getIdentitySafetyRecommendations()
            )
        }
    }

    /**
     * The same includeSystemApps value goes to both the assessment and the app listing, so the
     * summary figures and the row counts cover the same set of apps.
     */
    fun runPrivacyAudit(includeSystemApps: Boolean = false) {
        // With no repository, the state stays as it is and no CHECKING status is shown.
        if (repository == null) return
        viewModelScope.launch {
            try {
                _uiState.value = _uiState.value.copy(
                    currentStatus = PrivacyEngineStatus.CHECKING,
                    statusMessage = "Analyzing declared and runtime granted permissions..."
                )
                // An exception from either call goes to the catch block, which sets FAILED but
                // keeps the earlier audit rows and findings.
                val summary = repository.runAssessment(includeSystemApps)
                val installedApps = repository.appRepo.getInstalledApps(includeSystemApps)

                // Map detailed privacy categories to top summaries
                val accessibilityAppsCount = installedApps.count { app -> app.declaredPermissions.any { it.contains("BIND_ACCESSIBILITY_SERVICE", ignoreCase = true) } }
                // The accessibility count above matches declared permission names by substring,
                // ignoring case. Overlay instead counts an app with any sensitive permission of
                // that category, whatever its grant state.
                val overlayAppsCount = installedApps.count { app -> app.sensitivePermissions.any { it.category == PermissionCategory.SYSTEM_ALERT_WINDOW } }
                // Counts apps, not permissions. An app with both fine and background location
                // granted adds 1, and an app whose location permission is not granted adds 0.
                val locationAppsCount = installedApps.count { app -> app.sensitivePermissions.any { (it.category == PermissionCategory.LOCATION_FINE || it.category == PermissionCategory.LOCATION_BACKGROUND) && it.grantState == PermissionGrantState.GRANTED } }
                // Camera and microphone share one row, so an app with only the microphone granted
                // still counts.
                val microphoneCameraAppsCount = installedApps.count { app -> app.sensitivePermissions.any { (it.category == PermissionCategory.CAMERA || it.category == PermissionCategory.MICROPHONE) && it.grantState == PermissionGrantState.GRANTED } }
                val smsAppsCount = installedApps.count { app -> app.sensitivePermissions.any { it.category == PermissionCategory.SMS && it.grantState == PermissionGrantState.GRANTED } }

                // The rows are rebuilt in the same order and with the same text as the initial
                // list; only the counts change.
                val auditItems = listOf(
                    PermissionAuditItem("Accessibility Control", PermissionCategory.ACCESSIBILITY, "CRITICAL", accessibilityAppsCount, "Apps with UI automation and keystroke visibility."),
                    PermissionAuditItem("Screen Overlay (Draw over apps)", PermissionCategory.SYSTEM_ALERT_WINDOW, "HIGH", overlayAppsCount, "Apps capable of displaying floating windows."),
                    PermissionAuditItem("Precise Location", PermissionCategory.LOCATION_FINE, "MEDIUM", locationAppsCount, "Apps accessing GPS coordinates."),
                    PermissionAuditItem("Camera & Microphone", PermissionCategory.CAMERA, "MEDIUM", microphoneCameraAppsCount, "Apps with hardware recording sensor access."),
                    PermissionAuditItem("SMS & Text Messages", PermissionCategory.SMS, "HIGH", smsAppsCount, "Apps with text message interception capability.")
                )

                // A single platform limitation is enough to mark the audit
                // COMPLETED_WITH_LIMITATIONS.
                val finalStatus = if (summary.platformLimitations.isNotEmpty()) {
                    PrivacyEngineStatus.COMPLETED_WITH_LIMITATIONS
                } else {
                    PrivacyEngineStatus.COMPLETED
                }

                // For example, 40 apps inspected and 3 findings give "Audit complete: 40 apps
                // evaluated, 3 privacy findings."
                _uiState.value = _uiState.value.copy(
                    currentStatus = finalStatus,
                    permissionAudits = auditItems,
                    totalAppsInspected = summary.totalAppsInspected,
                    appsWithSensitivePermissionsCount = summary.appsWithSensitivePermissionsCount,
                    findings = summary.findings,
                    statusMessage = "Audit complete: ${summary.totalAppsInspected} apps evaluated, ${summary.findings.size} privacy findings.",
                    platformLimitations = summary.platformLimitations
                )
            } catch (e: Exception) {
                // An exception with no message gives the text "Audit failed: null".
                _uiState.value = _uiState.value.copy(
                    currentStatus = PrivacyEngineStatus.FAILED,
                    statusMessage = "Audit failed: ${e.message}"
                )
            }
        }
    }

    /**
     * The local flag changes even with no repository, so the toggle moves on screen but the choice
     * is not stored.
     */
    fun setIdentityConsent(granted: Boolean) {
        repository?.setIdentityBreachConsent(granted)
        _uiState.value = _uiState.value.copy(identityConsentGranted = granted)
    }

    fun checkEmailBreach(email: String) {
        if (repository == null) return
        viewModelScope.launch {
            try {
                // The email is recorded before the request; the previous breachResult stays
                // until the request ends.
                _uiState.value = _uiState.value.copy(isBreachChecking = true, breachMonitoringEmail = email)
                val result = repository.checkEmailBreaches(email)
                _uiState.value = _uiState.value.copy(
                    isBreachChecking = false,
                    breachResult = result
                )
            } catch (e: Exception) {
                // On failure the previous email's breachResult is dropped and the status message
                // says why.
                _uiState.value = _uiState.value.copy(isBreachChecking = false, breachResult = null, statusMessage = "Breach check failed: ${e.message}")
            }
        }
    }

    fun openAppSettings(packageName: String) {
        // Does nothing when there is no repository.
        repository?.openAppDetailsSettings(packageName)
    }

    fun openPrivacyDashboard() {
        repository?.openPrivacyDashboard()
    }

    /**
     * All findings with a matching id are removed from the shown list; an unknown id leaves the
     * list unchanged.
     */
    fun dismissFinding(findingId: String) {
        repository?.dismissFinding(findingId)
        // Update local findings to hide dismissed items immediately
        val remaining = _uiState.value.findings.filter { it.findingId != findingId }
        _uiState.value = _uiState.value.copy(findings = remaining)
    }

    /**
     * Findings, counts, the breach result and the status are reset. The audit rows keep their last
     * counts, and platformLimitations, the monitored email and the consent flag stay as they were.
     */
    fun clearPrivacyHistory() {
        repository?.clearHistory()
        _uiState.value = _uiState.value.copy(
            findings = emptyList(),
            totalAppsInspected = 0,
            appsWithSensitivePermissionsCount = 0,
            breachResult = null,
            currentStatus = PrivacyEngineStatus.NOT_CHECKED,
            statusMessage = "Privacy history cleared. Tap 'Run Audit' to inspect installed app permissions."
        )
    }

    /**
     * Both exports return null with no repository; otherwise the repository builds the text.
     */
    fun exportReportAsJson(): String? = repository?.exportReportAsJson()

    fun exportReportAsText(): String? = repository?.exportReportAsText()
}
