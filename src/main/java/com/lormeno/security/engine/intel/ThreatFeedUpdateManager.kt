/*
 * Runs one threat-feed update on the IO dispatcher: fetch a manifest for the active version,
 * verify it, choose a delta or a full snapshot, download it, check the payload's integrity, parse
 * it, apply the indicators and commit the new version. Progress is published through a state flow
 * whose status moves through CHECKING, VERIFYING, DOWNLOADING, VERIFYING again and APPLYING, then
 * ends at UP_TO_DATE or a failure status. Each failure, rejection and success writes a history
 * record; the already-up-to-date path writes none. A mutex taken with tryLock keeps runs from
 * overlapping, and every outcome comes back as an UpdateResult.
 */
package com.lormeno.security.engine.intel

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The initial state is read from the version and indicator stores when the object is built, so
 * observers see the persisted version and count before any check runs.
 */
class ThreatFeedUpdateManager(
    private val api: ThreatFeedApi,
    private val verifier: ThreatFeedVerifier,
    private val parser: ThreatFeedParser,
    private val indicatorStore: ThreatIndicatorStore,
    private val versionStore: ThreatDatabaseVersionStore,
    private val historyRepository: ThreatUpdateHistoryRepository,
    private val healthMonitor: ThreatFeedHealthMonitor
) {

    // Mutex to enforce strict mutual exclusion of concurrent feed updates
    private val updateMutex = Mutex()

    // Reactive observable stream of current update operational state
    private val _updateState = MutableStateFlow(
        ThreatFeedState(
            status = ThreatFeedStatus.UP_TO_DATE,
            activeVersion = versionStore.getActiveVersion(),
            indicatorCount = indicatorStore.getSnapshot().totalCount,
            lastSuccessfulUpdateMs = versionStore.getLastSuccessTimeMs(),
            lastCheckTimeMs = versionStore.getLastCheckTimeMs(),
            lastError = null
        )
    )
    /**
     * Read-only view of the same flow; only checkForUpdates writes to it.
     */
    val updateState: StateFlow<ThreatFeedState> = _updateState.asStateFlow()

    /**
     * Executes the complete update workflow.
     */
    suspend fun checkForUpdates(forceFullRefresh: Boolean = false): UpdateResult = withContext(Dispatchers.IO) {
        // tryLock does not suspend, so a second caller is turned away at once instead of queuing
        // behind the running update.
        if (!updateMutex.tryLock()) {
            // This return comes before the try block, so the finally that unlocks never runs for a
            // caller that did not get the lock.
            return@withContext UpdateResult.Rejected("An update is already in progress.", versionStore.getActiveVersion())
        }

        // Read once under the lock and reused throughout, so every history record and result from
        // this run names the same starting version.
        val activeVersion = versionStore.getActiveVersion()
        
        try {
            // Step 1: Initiate Update
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.CHECKING, lastError = null)
            versionStore.recordCheckAttempt()

            // Step 2: Fetch & Verify Manifest
            val manifestResult = api.fetchManifest(activeVersion)
            if (manifestResult.isFailure) {
                val ex = manifestResult.exceptionOrNull() ?: Exception("Unknown network error")
                // Offline is told apart from other failures only by the exception text: a message
                // such as "Failed to connect" gives OFFLINE, while "HTTP 500" gives UPDATE_FAILED.
                val isOffline = ex.message?.contains("network", ignoreCase = true) == true || 
                                ex.message?.contains("connect", ignoreCase = true) == true
                val errStatus = if (isOffline) ThreatFeedStatus.OFFLINE else ThreatFeedStatus.UPDATE_FAILED
                _updateState.value = _updateState.value.copy(status = errStatus, lastError = "Update check failed: ${ex.message}")
                historyRepository.record(
                    UpdateHistoryRecord(fromVersion = activeVersion, toVersion = activeVersion, isIncremental = false, outcome = "FAILED", reason = ex.message)
                )
                // The active version is returned unchanged because nothing has been downloaded or
                // applied.
                return@withContext UpdateResult.Failed(ex, activeVersion)
            }

            val manifest = manifestResult.getOrThrow()
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.VERIFYING, lastError = null)

            // Verify the manifest against the active version
            val manifestVerif = verifier.verifyManifest(manifest, activeVersion)
            // Verification runs before the version comparison, so a rejected manifest is reported
            // even when it is not newer; a manifest of the active version passes and is up to date.
            if (!manifestVerif.isValid) {
                val rejectMsg = manifestVerif.failureReason ?: "Manifest verification rejected."
                _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.VERIFICATION_FAILED, lastError = rejectMsg)
                historyRepository.record(
                    UpdateHistoryRecord(fromVersion = activeVersion, toVersion = manifest.feedVersion, isIncremental = false, outcome = "VERIFICATION_REJECTED", reason = rejectMsg)
                )
                return@withContext UpdateResult.Rejected(rejectMsg, activeVersion)
            }

            // Step 3: Version check
            if (manifest.feedVersion <= activeVersion) {
                _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.UP_TO_DATE, activeVersion = activeVersion, lastError = null)
                return@withContext UpdateResult.AlreadyUpToDate(activeVersion)
            }

            // Determine if an incremental delta patch can be fetched
            val isDeltaPossible = !forceFullRefresh &&
                                  manifest.previousVersion != null &&
                                  manifest.previousVersion == activeVersion

            // Step 4: Download payload (Delta or complete snapshot)
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.DOWNLOADING, lastError = null)
            
            // A delta is used only when the manifest was built on exactly the active version. With
            // active 41 and a manifest of 43 whose previousVersion is 42, the full snapshot of 43
            // is fetched instead. With previousVersion 41, the delta from 41 is fetched.
            val payloadResult = if (isDeltaPossible) {
                api.fetchDeltaUpdate(activeVersion)
            } else {
                api.fetchFeedSnapshot(manifest.feedVersion)
            }

            if (payloadResult.isFailure) {
                val dlExc = payloadResult.exceptionOrNull() ?: Exception("Payload download failed")
                _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.UPDATE_FAILED, lastError = "Failed to download definition payload: ${dlExc.message}")
                historyRepository.record(
                    UpdateHistoryRecord(fromVersion = activeVersion, toVersion = manifest.feedVersion, isIncremental = isDeltaPossible, outcome = "FAILED", reason = dlExc.message)
                )
                return@withContext UpdateResult.Failed(dlExc, activeVersion)
            }

            val payloadBytes = payloadResult.getOrThrow()
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.VERIFYING, lastError = null)

            // Step 5: Payload Integrity verification (Digest check)
            val payloadVerif = verifier.verifyPayloadIntegrity(payloadBytes, manifest)
            if (!payloadVerif.isValid) {
                val hashErr = payloadVerif.failureReason ?: "Payload digest mismatch"
                _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.VERIFICATION_FAILED, lastError = hashErr)
                historyRepository.record(
                    UpdateHistoryRecord(fromVersion = activeVersion, toVersion = manifest.feedVersion, isIncremental = isDeltaPossible, outcome = "VERIFICATION_REJECTED", reason = hashErr)
                )
                return@withContext UpdateResult.Rejected(hashErr, activeVersion)
            }

            // Step 6: Parse Indicators Payload
            val parsedPayload = parser.parsePayload(payloadBytes, manifest.feedVersion, manifest.payloadFormat)

            // Step 7: Apply parsed indicators to the ThreatIndicatorStore
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.APPLYING, lastError = null)
            // Indicators are applied before the version is committed, so an exception here reaches
            // the catch block and the stored version stays at the old value.
            indicatorStore.applyPayload(parsedPayload)

            // Step 8: Update Active version metadata
            val parsedTimeMs = try {
                // If the release timestamp is missing or not ISO-8601, the commit falls back to
                // the local clock rather than failing the update.
                Instant.parse(manifest.releaseTimestamp).toEpochMilli()
            } catch (e: Exception) {
                System.currentTimeMillis()
            }
            versionStore.commitVersion(manifest.feedVersion, parsedTimeMs, manifest.payloadSha256)

            // Step 9: Record audit history
            val addedCount = parsedPayload.indicators.count { it.action != IndicatorAction.REVOKE }
            val revokedCount = parsedPayload.indicators.count { it.action == IndicatorAction.REVOKE }
            historyRepository.record(
                UpdateHistoryRecord(
                    fromVersion = activeVersion, 
                    toVersion = manifest.feedVersion, 
                    isIncremental = isDeltaPossible, 
                    outcome = "SUCCESS", 
                    addedCount = addedCount, 
                    revokedCount = revokedCount
                )
            )

            // The total is read back from the store after applying, so for a delta it includes
            // indicators carried over from earlier versions.
            val newTotal = indicatorStore.getSnapshot().totalCount
            _updateState.value = _updateState.value.copy(
                status = ThreatFeedStatus.UP_TO_DATE, 
                activeVersion = manifest.feedVersion, 
                indicatorCount = newTotal, 
                lastSuccessfulUpdateMs = System.currentTimeMillis(),
                lastError = null
            )

            return@withContext UpdateResult.Success(manifest.feedVersion, newTotal, isDeltaPossible)
        } catch (t: Throwable) {
            // Any exception from parsing, applying or committing ends here and is reported as
            // UPDATE_FAILED with its message.
            _updateState.value = _updateState.value.copy(status = ThreatFeedStatus.UPDATE_FAILED, lastError = "Update processing failed: ${t.message}")
            historyRepository.record(
                UpdateHistoryRecord(fromVersion = activeVersion, toVersion = activeVersion, isIncremental = false, outcome = "FAILED", reason = t.message)
            )
            return@withContext UpdateResult.Failed(t, activeVersion)
        } finally {
            // Reached on every path inside the try, including early returns, so the lock is always
            // released for the next check.
            updateMutex.unlock()
        }
    }
}
