/*
 * Holds the scan screen's state in one StateFlow and drives two kinds of scan: a streamed scan of
 * one picked file and a metadata scan of the installed apps. A collector started at construction
 * copies the threat feed's version, status and indicator count into that state, and a feed update
 * check rebuilds the scan engine. Each scan runs as one coroutine job with its own cancel flag,
 * which cancelScan sets and which both scans poll. A finished scan becomes a ScanSummary that is
 * shown and prepended to the history.
 */
package com.lormeno.security.ui.scan

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lormeno.security.domain.model.ScanFinding
import com.lormeno.security.domain.model.ScanSummary
import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.intel.ThreatFeedStatus
import com.lormeno.security.engine.intel.ThreatIntelligenceRepository
import com.lormeno.security.engine.model.EngineScanResult
import com.lormeno.security.engine.scanner.LocalScanEngine
import com.lormeno.security.engine.verdict.VerdictEngine
import com.lormeno.security.privacy.AndroidPackagePrivacyProvider
import com.lormeno.security.privacy.PackagePrivacyProvider
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scanEngine default is built from the repository's active database when the ViewModel is
 * created. packageProvider has no default, so callers pass one or use createDefault.
 */
class ScanViewModel(
    val threatIntelRepo: ThreatIntelligenceRepository =
        ThreatIntelligenceRepository.createDefault(),
    var scanEngine: LocalScanEngine =
        LocalScanEngine(threatIntelRepo.getActiveThreatDatabase()),
    /** Lists the installed apps the device scan inspects; the app hands in its own provider. */
    private val packageProvider: PackagePrivacyProvider,
) : ViewModel() {

    /**
     * Seeded straight from the repository so version and indicator count show before the collector
     * in init delivers its first feed state.
     */
    private val _uiState = MutableStateFlow(
        ScanUiState(
            threatDbVersion = threatIntelRepo.versionStore.activeVersion,
            threatIndicatorCount = threatIntelRepo.snapshot.getTotalCount()
        )
    )
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()

    /**
     * The most recently launched scan; starting another scan or cancelling cancels this job.
     */
    private var activeScanJob: Job? = null
    /**
     * Replaced by a fresh flag for every scan. The file scan's error handler compares it by
     * reference to tell whether a newer scan has taken over.
     */
    private var isCancelledFlag = AtomicBoolean(false)

    init {
        viewModelScope.launch {
            // Runs for the life of viewModelScope. isUpdatingDefinitions is true only for the four
            // in-progress statuses and false for any other status.
            threatIntelRepo.state.collect { feedState ->
                val isBusy = feedState.status == ThreatFeedStatus.CHECKING ||
                             feedState.status == ThreatFeedStatus.DOWNLOADING ||
                             feedState.status == ThreatFeedStatus.VERIFYING ||
                             feedState.status == ThreatFeedStatus.APPLYING
                
                // copy keeps all scan fields and overwrites only the feed-related ones, so a feed
                // update during a scan leaves its progress intact.
                _uiState.value = _uiState.value.copy(
                    threatDbVersion = feedState.activeVersion,
                    threatFeedStatus = feedState.status,
                    threatIndicatorCount = feedState.indicatorCount,
                    isUpdatingDefinitions = isBusy,
                    updateStatusMessage = feedState.message
                )
            }
        }
    }

    /**
     * The engine is rebuilt only after checkForUpdates returns, whatever the outcome. A device
     * scan already running keeps the engine it captured.
     */
    fun checkForThreatFeedUpdates(forceFull: Boolean = false) {
        viewModelScope.launch {
            threatIntelRepo.checkForUpdates(forceFull)
            // Reload in-memory snapshot targets
            scanEngine = LocalScanEngine(threatIntelRepo.getActiveThreatDatabase())
        }
    }

    /**
     * Only records the choice; startScan reads it as its default scan type.
     */
    fun selectScanType(type: String) {
        _uiState.value = _uiState.value.copy(
            selectedScanType = type
        )
    }

    /**
     * isApk defaults from the extension, case-insensitively, so "Tool.APK" counts as an APK.
     */
    fun scanSelectedFile(
        inputStream: InputStream,
        fileName: String,
        fileSizeBytes: Long,
        isApk: Boolean = fileName.endsWith(".apk", ignoreCase = true)
    ) {
        // Cancelling first stops any earlier scan; the new job then gets a flag of its own, so
        // the earlier scan still sees its cancel and the new one is not stopped by it.
        cancelScan()
        val cancelFlag = AtomicBoolean(false).also { isCancelledFlag = it }

        // The first state update resets all counters and progress to zero and sets the type label,
        // replacing any selected type.
        activeScanJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                currentStage = ScanStage.SCANNING,
                selectedScanType = "Custom File / APK Scan",
                isScanning = true,
                scanProgressMessage = "Preparing $fileName...",
                checksCompleted = 0,
                itemsSkipped = 0,
                itemsFailed = 0,
                overallProgress = 0f
            )

            try {
                // Execute streaming file scan on background dispatcher
                val engineResult = withContext(Dispatchers.IO) {
                    // isCancelled reads the local cancelFlag, not the field, so a later scan's
                    // fresh flag cannot revive or stop this one. checksCompleted becomes 1 only
                    // once progress passes half: 0.6 gives 1, 0.5 gives 0.
                    scanEngine.scanStream(
                        inputStream = inputStream,
                        displayName = fileName,
                        targetSizeBytes = fileSizeBytes,
                        isApkHint = isApk,
                        isCancelled = { cancelFlag.get() },
                        onProgress = { stageName, progress ->
                            _uiState.value = _uiState.value.copy(
                                scanProgressMessage = stageName,
                                overallProgress = progress,
                                checksCompleted = if (progress > 0.5f) 1 else 0
                            )
                        }
                    )
                }

                // Map engine result to local UI summary type
                val summary = mapEngineResultToSummary(engineResult)

                // The summary is prepended, so scanHistory stays newest first.
                _uiState.value = _uiState.value.copy(
                    isScanning = false,
                    currentStage = ScanStage.COMPLETED,
                    completedSummary = summary,
                    lastEngineResult = engineResult,
                    scanHistory = listOf(summary) + _uiState.value.scanHistory
                )

            } catch (e: Exception) {
                // Cancelling the job also raises an exception inside withContext, so a cancelled
                // file scan also returns to selection, unless a newer scan has taken its place. A
                // failure is shown on the selection screen.
                if (isCancelledFlag === cancelFlag) _uiState.value = _uiState.value.copy(
                    isScanning = false,
                    currentStage = ScanStage.SELECTION,
                    serviceMessage = if (e is CancellationException) _uiState.value.serviceMessage else "Scan of $fileName failed: ${e.message}"
                )
            }
        }
    }

    /**
     * The default is read from the state at call time, so a prior selectScanType call decides the
     * type.
     */
    fun startScan(scanType: String = _uiState.value.selectedScanType) {
        // Cancel the old job before replacing the flag. In this order the old flag is set to true,
        // and the new scan starts with an unset flag.
        cancelScan()
        isCancelledFlag = AtomicBoolean(false)

        activeScanJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                currentStage = ScanStage.SCANNING,
                selectedScanType = scanType,
                isScanning = true,
                scanProgressMessage = "Initializing threat database v${scanEngine.threatDatabase.feedVersion}...",
                checksCompleted = 0,
                itemsSkipped = 0,
                itemsFailed = 0,
                overallProgress = 0f
            )

            // The engine is read once, so a feed update that swaps it mid-scan does not affect
            // this scan. Quick Scan inspects user apps only; any other type takes in system apps.
            val engine = scanEngine
            val apps = withContext(Dispatchers.IO) {
                // System apps are excluded only when scanType is exactly "Quick Scan". Any other
                // string, including a misspelling, includes them.
                packageProvider.getInstalledApplications(includeSystemApps = scanType != "Quick Scan")
            }
            val totalApps = apps.size
            val results = mutableListOf<EngineScanResult>()

            var scannedCount = 0
            // Counting from 1 makes i the number of apps done. With no apps the loop never runs,
            // so progress is never divided by zero and the summary records zero items checked.
            for (i in 1..totalApps) {
                if (isCancelledFlag.get()) {
                    // After a break the summary below still records the partial scannedCount as
                    // apps checked.
                    break
                }
                val app = apps[i - 1]
                // Each app is scanned on the Default dispatcher, and results are kept in
                // package-list order.
                results += withContext(Dispatchers.Default) {
                    engine.scanInstalledAppMetadata(app.packageName, app.appName, app.signingCertFingerprints, app.declaredPermissions.toSet())
                }

                scannedCount = i
                // For example, the 3rd of 12 apps gives 0.25.
                val progress = i.toFloat() / totalApps
                _uiState.value = _uiState.value.copy(
                    scanProgressMessage = "Inspecting ${app.appName} ($i/$totalApps)...",
                    checksCompleted = scannedCount,
                    overallProgress = progress
                )
            }

            // The verdict weighs every app's findings together, as the engine does for one target.
            val summary = ScanSummary(
                scanId = "scan_${System.currentTimeMillis()}",
                scanType = scanType,
                completedAt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date()),
                itemsChecked = scannedCount,
                itemsSkipped = 0,
                itemsFailed = 0,
                verdict = VerdictEngine().computeOverallVerdict(results.flatMap { it.findings }),
                findings = results.flatMap { mapEngineResultToSummary(it).findings },
                engineVersion = engine.engineVersion,
                threatDbVersion = engine.threatDatabase.feedVersion
            )

            // completedSummary and the history both receive the aggregated device summary built
            // above.
            _uiState.value = _uiState.value.copy(
                isScanning = false,
                currentStage = ScanStage.COMPLETED,
                completedSummary = summary,
                // A device scan has no file digest, so an earlier file scan's result is dropped.
                lastEngineResult = null,
                scanHistory = listOf(summary) + _uiState.value.scanHistory
            )
        }
    }

    /**
     * The flag is set before the job is cancelled, so engine code polling it stops even between
     * suspension points. Only isScanning is cleared here; the stage stays as it was, and
     * resetToSelection is what moves back to selection. With no scan running, the call still marks
     * the current flag and clears isScanning.
     */
    fun cancelScan() {
        isCancelledFlag.set(true)
        activeScanJob?.cancel()
        _uiState.value = _uiState.value.copy(
            isScanning = false
        )
    }

    /**
     * Changes only the stage; a running scan keeps going and keeps updating state.
     */
    fun showHistory() {
        _uiState.value = _uiState.value.copy(
            currentStage = ScanStage.HISTORY
        )
    }

    /**
     * Cancels any scan first, then returns to the selection stage.
     */
    fun resetToSelection() {
        cancelScan()
        _uiState.value = _uiState.value.copy(
            currentStage = ScanStage.SELECTION,
            isScanning = false
        )
    }

    /**
     * Turns engine enums into their displayName strings and takes the counts from list sizes.
     * completedAt comes from the engine's end time, whereas the device summary uses the current
     * time.
     */
    private fun mapEngineResultToSummary(result: EngineScanResult): ScanSummary {
        val mappedFindings = result.findings.map { finding ->
            ScanFinding(
                id = finding.id,
                targetName = finding.targetDisplayName,
                targetType = finding.targetType.displayName,
                verdict = finding.verdict,
                severity = finding.severity.displayName,
                details = finding.description,
                remediationGuidance = finding.remediation.rationale
            )
        }
        return ScanSummary(
            scanId = result.scanId,
            scanType = result.scanType.displayName,
            completedAt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(result.endTimeMillis)),
            itemsChecked = result.checksCompleted.size,
            itemsSkipped = result.checksSkipped.size,
            itemsFailed = result.errors.size,
            verdict = result.verdict,
            findings = mappedFindings,
            engineVersion = result.engineVersion,
            threatDbVersion = result.threatDbVersion
        )
    }

    /**
     * The shared repository instance and the provider are both built from applicationContext, so
     * the ViewModel holds no reference to the short-lived context passed in. scanEngine falls back
     * to its default, built from that repository's active database.
     */
    companion object {
        /**
         * Reads the process-wide feed repository, the one Home and the update job use, and lists
         * apps through the app's own package provider.
         */
        fun createDefault(context: Context): ScanViewModel = ScanViewModel(
            ThreatIntelligenceRepository.getInstance(context.applicationContext),
            packageProvider = AndroidPackagePrivacyProvider(context.applicationContext),
        )
    }
}
