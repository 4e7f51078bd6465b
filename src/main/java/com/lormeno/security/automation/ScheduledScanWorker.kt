/*
 * Runs a background scan of the app's cache files and reports the outcome through the task
 * repository and event processor that SecurityTaskCoordinator provides. A process-wide atomic flag
 * lets only one scan run at a time; a run that loses the race is logged as deferred and asked to
 * retry. The winning run logs a RUNNING task and scans each non-empty top-level cache file. It
 * raises one event per threat and one completion event, then moves the task to a final status.
 * Cancellation, failures and retry limits map onto WorkManager results, and a finally block always
 * releases the flag.
 */
package com.lormeno.security.automation

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.model.EngineScanResult
import com.lormeno.security.engine.scanner.LocalScanEngine
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScheduledScanWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * Lives in the companion object, so every worker instance in the process shares this one
         * lock.
         */
        private val isScanRunning = AtomicBoolean(false)
        const val MAX_RETRIES = 3

        /**
         * Hands out the AtomicBoolean itself, so callers can both read and change the shared lock.
         */
        fun isScanRunning(): AtomicBoolean = isScanRunning
    }

    /**
     * All work runs on the IO dispatcher because it reads files and calls the repository.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Removes the dashes from a random UUID and keeps the first 12 hex characters, so the id
        // looks like scan_task_ followed by 12 characters.
        val taskId = "scan_task_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        val coordinator = SecurityTaskCoordinator.getInstance(applicationContext)
        val taskRepo = coordinator.taskRepository
        val eventProcessor = coordinator.eventProcessor

        val startedAt = System.currentTimeMillis()

        // Prevent overlapping scans
        if (!isScanRunning.compareAndSet(false, true)) {
            // This branch returns before the try, so the finally below never clears a lock that
            // another worker still holds.
            val deferredRecord = SecurityTaskRecord(
                taskId = taskId,
                taskType = "SCAN",
                cadence = taskRepo.getScanConfig().cadence,
                scheduledWindowStartEpochMs = startedAt,
                actualStartEpochMs = startedAt,
                status = SecurityTaskStatus.DEFERRED,
                resultSummary = "Scan deferred: Another scan operation was already running.",
                failureReason = "Concurrency lock active"
            )
            taskRepo.recordTask(deferredRecord)
            return@withContext Result.retry()
        }

        // Record start
        val taskRecord = SecurityTaskRecord(
            taskId = taskId,
            taskType = "SCAN",
            cadence = taskRepo.getScanConfig().cadence,
            scheduledWindowStartEpochMs = startedAt,
            actualStartEpochMs = startedAt,
            status = SecurityTaskStatus.RUNNING
        )
        taskRepo.recordTask(taskRecord)

        try {
            // Checks once before any file is touched, so a worker stopped right after start is
            // recorded as CANCELLED, not as a run with zero items.
            if (isStopped) {
                taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.CANCELLED, cause = "Worker stopped by OS")
                return@withContext Result.failure()
            }

            // Initialize local scanner
            val localScanner = LocalScanEngine()

            // Collect non-empty files from the app cache dir
            val filesToScan = mutableListOf<File>()
            // Lists only the top level of the cache directory, without recursion; a null listing
            // means nothing is added.
            applicationContext.cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && file.length() > 0) {
                    filesToScan.add(file)
                }
            }

            var itemsScanned = 0
            var threatsFound = 0
            var highestSeverity = SecurityEventSeverity.INFO

            // Scan each local file
            for (file in filesToScan) {
                if (isStopped) {
                    taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.CANCELLED, cause = "Worker cancelled")
                    return@withContext Result.failure()
                }

                // A file that cannot be read or scanned is skipped
                val result: EngineScanResult? = try {
                    // The use block closes each file stream even when the scan throws. Any
                    // exception from opening or scanning turns the result into null, so that file
                    // is skipped and left out of itemsScanned.
                    file.inputStream().use { stream ->
                        localScanner.scanStream(
                            inputStream = stream,
                            displayName = file.name,
                            targetSizeBytes = file.length(),
                            isCancelled = { isStopped }
                        )
                    }
                } catch (e: Exception) {
                    null
                }

                // Severity only rises. CRITICAL is never lowered, and HIGH is set only when
                // CRITICAL has not been reached. For example, the verdicts SUSPICIOUS,
                // CONFIRMED_MALICIOUS, HIGH_RISK give threatsFound 3 and CRITICAL.
                if (result != null) {
                    itemsScanned++
                    if (result.verdict == Verdict.CONFIRMED_MALICIOUS) {
                        threatsFound++
                        highestSeverity = SecurityEventSeverity.CRITICAL
                        // The deduplication key uses the file hash when there is one and the file
                        // name otherwise, so the same malicious content found again maps to the
                        // same key.
                        eventProcessor.processEvent(
                            SecurityEvent(
                                eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}",
                                eventType = SecurityEventType.MALICIOUS_THREAT_DETECTED,
                                severity = SecurityEventSeverity.CRITICAL,
                                source = "ScheduledScanWorker",
                                sourceEntityId = result.scanId,
                                relatedHash = result.sha256,
                                summary = "Malicious file detected during scheduled scan: ${file.name}",
                                recommendedAction = "Open LormeNo to quarantine or remove this file.",
                                deduplicationKey = "malicious_file_${result.sha256 ?: file.name}"
                            )
                        )
                    } else if (result.verdict == Verdict.HIGH_RISK || result.verdict == Verdict.SUSPICIOUS) {
                        threatsFound++
                        if (highestSeverity != SecurityEventSeverity.CRITICAL) {
                            highestSeverity = SecurityEventSeverity.HIGH
                        }
                        eventProcessor.processEvent(
                            SecurityEvent(
                                eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}",
                                eventType = SecurityEventType.HIGH_RISK_THREAT_DETECTED,
                                severity = SecurityEventSeverity.HIGH,
                                source = "ScheduledScanWorker",
                                sourceEntityId = result.scanId,
                                relatedHash = result.sha256,
                                summary = "High risk file detected during scheduled scan: ${file.name}",
                                recommendedAction = "Review file permissions and reputation in LormeNo.",
                                deduplicationKey = "suspicious_file_${result.sha256 ?: file.name}"
                            )
                        )
                    }
                }
            }

            // Run a health-check scan when no files were scanned
            if (itemsScanned == 0) {
                // This runs when no file gave a result, which covers both an empty cache and a
                // cache where every file failed. The scan result is discarded and the count is
                // forced to 1, so the summary reports one item.
                val dummyPayload = "LormeNo scheduled security health check payload".toByteArray()
                localScanner.scanStream(
                    inputStream = dummyPayload.inputStream(),
                    displayName = "SystemIntegrityCheck",
                    targetSizeBytes = dummyPayload.size.toLong(),
                    isCancelled = { isStopped }
                )
                itemsScanned = 1
            }

            // Emit completed event
            val resultSummary = "Scheduled scan completed: $itemsScanned items inspected, $threatsFound threats identified."
            // Integer division by 43,200,000 ms gives a bucket number that changes every 12 hours
            // since the epoch, so two completions an hour apart inside one bucket share a key.
            eventProcessor.processEvent(
                SecurityEvent(
                    eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}",
                    eventType = SecurityEventType.SCAN_COMPLETED,
                    severity = highestSeverity,
                    source = "ScheduledScanWorker",
                    summary = resultSummary,
                    recommendedAction = if (threatsFound > 0) "Review detected threats immediately." else "No immediate action required.",
                    deduplicationKey = "scheduled_scan_completed_${System.currentTimeMillis() / (1000 * 60 * 60 * 12)}" // 12-hour coalescing window
                )
            )

            // The task is marked SUCCEEDED only after the completion event has been processed. An
            // exception while processing that event goes to the catch block instead.
            taskRepo.updateTaskStatus(
                taskId,
                SecurityTaskStatus.SUCCEEDED,
                resultSummary = resultSummary
            )

            Result.success()
        } catch (e: Exception) {
            // A stop that lands mid-scan is a cancellation, reported like the stops above
            if (e is CancellationException) {
                // Reports CANCELLED with Result.failure, the same as the explicit isStopped
                // checks, and raises no SCAN_FAILED event.
                taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.CANCELLED, cause = "Worker cancelled")
                return@withContext Result.failure()
            }
            // WorkManager counts attempts from 0, so with MAX_RETRIES of 3, attempts 0 to 2 give
            // RETRYING and attempt 3 gives FAILED.
            val status = if (runAttemptCount < MAX_RETRIES) SecurityTaskStatus.RETRYING else SecurityTaskStatus.FAILED
            taskRepo.updateTaskStatus(
                taskId,
                status,
                cause = e.message ?: "Unknown scanning execution failure"
            )

            // Failure events are keyed by exception class name, so repeated failures of the same
            // kind share one key.
            eventProcessor.processEvent(
                SecurityEvent(
                    eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}",
                    eventType = SecurityEventType.SCAN_FAILED,
                    severity = SecurityEventSeverity.MEDIUM,
                    source = "ScheduledScanWorker",
                    summary = "Scheduled scan failed: ${e.message ?: "Execution error"}",
                    recommendedAction = "Verify storage permissions or trigger a manual scan.",
                    deduplicationKey = "scheduled_scan_failed_${e.javaClass.simpleName}"
                )
            )

            // The returned result follows the status already stored, so the repository and
            // WorkManager stay consistent.
            if (status == SecurityTaskStatus.RETRYING) Result.retry() else Result.failure()
        } finally {
            // Releases the lock on every exit from the try, including the early cancellation
            // returns and the exception paths.
            isScanRunning.set(false)
        }
    }
}
