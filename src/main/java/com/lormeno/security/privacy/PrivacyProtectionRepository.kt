/*
 * Runs a privacy audit of installed apps, email breach checks, consent changes, finding dismissal,
 * report export and history clearing, and publishes every outcome through one StateFlow of
 * PrivacyProtectionState. An audit takes apps from appRepo, passes them to engine.assess, saves
 * the summary through findingRepo, and copies the stored summary and its findings into state. Both
 * exports read latestSummary from that state, so they return null until an audit has succeeded.
 * Suspend methods run on ioDispatcher, and each update copies the current _state.value.
 * createDefault builds the Android-backed dependencies from one Context.
 */
package com.lormeno.security.privacy

import android.content.Context
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Defaults are evaluated in order, so the default identityRepo is built from whichever
 * breachService and preferencesRepo this call received. Leaving out preferencesRepo uses the
 * no-argument PrivacyPreferencesRepository, while createDefault passes a Context.
 */
class PrivacyProtectionRepository(
    val appRepo: InstalledAppPrivacyRepository,
    val engine: PrivacyAssessmentEngine,
    val findingRepo: PrivacyFindingRepository,
    val settingsNav: PrivacySettingsNavigator,
    val breachService: BreachCheckService,
    val preferencesRepo: PrivacyPreferencesRepository = PrivacyPreferencesRepository(),
    val reportService: PrivacyReportService = PrivacyReportService(),
    val identityRepo: IdentityProtectionRepository = IdentityProtectionRepository(breachService, preferencesRepo),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Starts from a snapshot of the current preferences and recommendations; every other field
     * keeps the PrivacyProtectionState defaults.
     */
    private val _state = MutableStateFlow(
        PrivacyProtectionState(
            preferences = preferencesRepo.preferences.value,
            identitySafetyRecommendations = identityRepo.getIdentitySafetyRecommendations()
        )
    )
    val state: StateFlow<PrivacyProtectionState> = _state.asStateFlow()

    /**
     * Runs a permission audit and assessment of the installed applications.
     */
    suspend fun runAssessment(includeSystemApps: Boolean = false): PrivacyAssessmentSummary = withContext(ioDispatcher) {
        // CHECKING is published before any work so collectors can show progress; earlier findings
        // and summary stay visible until they are replaced.
        _state.value = _state.value.copy(
            status = PrivacyEngineStatus.CHECKING,
            statusMessage = "Auditing installed app permission states..."
        )

        try {
            // Retrieve apps
            val apps = appRepo.getInstalledApps(includeSystemApps)
            
            // Assess
            val summary = engine.assess(apps)
            
            // Store
            val stored = findingRepo.saveAssessment(summary)
            
            // Any entry in platformLimitations is enough for the limited status, even when
            // findings were produced.
            val status = if (summary.platformLimitations.isNotEmpty()) {
                PrivacyEngineStatus.COMPLETED_WITH_LIMITATIONS
            } else {
                PrivacyEngineStatus.COMPLETED
            }
            
            // Counts come from the engine summary, but findings and latestSummary come from the
            // stored result. For example, 40 apps and 3 stored findings give "Audit complete: 40
            // apps evaluated, 3 items for review."
            _state.value = _state.value.copy(
                status = status,
                totalAppsInspected = summary.totalAppsInspected,
                appsWithSensitivePermissionsCount = summary.appsWithSensitivePermissionsCount,
                latestSummary = stored,
                findings = stored.findings,
                statusMessage = "Audit complete: ${summary.totalAppsInspected} apps evaluated, ${stored.findings.size} items for review."
            )
            
            return@withContext stored
            
        } catch (e: Exception) {
            // On failure only the status and message change, so the previous summary and findings
            // remain. The exception is rethrown so the caller also sees it.
            _state.value = _state.value.copy(
                status = PrivacyEngineStatus.FAILED,
                statusMessage = "Privacy audit encountered an issue: ${e.message}"
            )
            throw e
        }
    }

    /**
     * Checks the given email address for known breaches.
     */
    suspend fun checkEmailBreaches(email: String): BreachCheckResult = withContext(ioDispatcher) {
        // Only the isChecking flag is raised; the last breachResult stays until a new result
        // arrives.
        _state.value = _state.value.copy(isChecking = true)
        try {
            val result = identityRepo.checkEmailBreach(email)
            _state.value = _state.value.copy(
                isChecking = false,
                breachResult = result
            )
            return@withContext result
        } catch (e: Exception) {
            // Clears the flag but keeps any earlier breachResult, so a failed check does not wipe
            // the last shown result.
            _state.value = _state.value.copy(isChecking = false)
            throw e
        }
    }

    /**
     * Sets the user opt-in/opt-out for the identity breach lookup.
     */
    fun setIdentityBreachConsent(granted: Boolean) {
        // Persists first, then mirrors the flag into the state copy instead of re-reading
        // preferencesRepo.preferences.
        preferencesRepo.setIdentityBreachConsent(granted)
        _state.value = _state.value.copy(
            preferences = _state.value.preferences.copy(identityBreachConsentGranted = granted)
        )
    }

    /**
     * Dismisses a finding and removes it from the current state.
     */
    fun dismissFinding(findingId: String) {
        // The finding leaves findingRepo's latest assessment and findings, but latestSummary
        // still contains it, so both exports keep dismissed findings.
        findingRepo.dismissFinding(findingId)
        
        // Removes every finding with that id; an unknown id leaves the list and counts unchanged.
        val filteredFindings = _state.value.findings.filter { it.findingId != findingId }
        _state.value = _state.value.copy(
            findings = filteredFindings
        )
    }

    /**
     * Opens the app details settings for the given package.
     */
    fun openAppDetailsSettings(packageName: String): Boolean {
        return settingsNav.openAppDetailsSettings(packageName)
    }

    /**
     * Opens Android Privacy Dashboard settings panel.
     */
    fun openPrivacyDashboard(): Boolean {
        return settingsNav.openPrivacyDashboard()
    }

    /**
     * Generates a report in JSON format for exporting.
     */
    fun exportReportAsJson(): String? {
        // Null when no audit has succeeded since construction or since clearHistory.
        val summary = _state.value.latestSummary ?: return null
        return reportService.generateJsonReport(summary)
    }

    /**
     * Generates a report summary in plain text.
     */
    fun exportReportAsText(): String? {
        val summary = _state.value.latestSummary ?: return null
        return reportService.generatePlainTextSummary(summary)
    }

    /**
     * Clears saved finding history and resets the state.
     */
    fun clearHistory() {
        findingRepo.clearHistory()
        // Replaces the whole state, rebuilding it the same way the constructor does, so status,
        // counts, summary, findings and breachResult return to defaults.
        _state.value = PrivacyProtectionState(
            preferences = preferencesRepo.preferences.value,
            identitySafetyRecommendations = identityRepo.getIdentitySafetyRecommendations()
        )
    }

    companion object {
        /**
         * Builds a repository wired with default dependencies.
         */
        fun createDefault(context: Context): PrivacyProtectionRepository {
            // The same breachService and prefRepo instances go to both identityRepo and the
            // returned repository, so consent and breach lookups share one source.
            val provider = AndroidPackagePrivacyProvider(context)
            val repo = InstalledAppPrivacyRepository(provider)
            val engine = PrivacyAssessmentEngine()
            val findingRepo = PrivacyFindingRepository()
            val settingsNav = PrivacySettingsNavigator(context)
            val breachService = BreachCheckService()
            val prefRepo = PrivacyPreferencesRepository(context)
            val reportService = PrivacyReportService()
            val identityRepo = IdentityProtectionRepository(breachService, prefRepo)
            return PrivacyProtectionRepository(
                appRepo = repo,
                engine = engine,
                findingRepo = findingRepo,
                settingsNav = settingsNav,
                breachService = breachService,
                preferencesRepo = prefRepo,
                reportService = reportService,
                identityRepo = identityRepo
            )
        }
    }
}
