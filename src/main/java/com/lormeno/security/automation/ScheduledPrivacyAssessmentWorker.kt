/*
 * Runs one privacy assessment as background work on the IO dispatcher. It records a RUNNING task,
 * assesses installed non-system apps, and emits one event per HIGH or CRITICAL finding plus one
 * completion event. It then sets the task's final status. The task repository and the event
 * processor both come from the SecurityTaskCoordinator singleton. Every later status update looks
 * up the record by the same taskId, so the RUNNING record has to be written first.
 */
package com.lormeno.security.automation

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lormeno.security.privacy.AndroidPackagePrivacyProvider
import com.lormeno.security.privacy.PrivacyAssessmentEngine
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScheduledPrivacyAssessmentWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The ID is a random UUID with its dashes removed, cut to its first 12 hex characters and
        // prefixed, giving 26 characters in all.
        val taskId = "privacy_task_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        val coordinator = SecurityTaskCoordinator.getInstance(applicationContext)
        val taskRepo = coordinator.taskRepository
        val eventProcessor = coordinator.eventProcessor

        val startTime = System.currentTimeMillis()
        
        // Record task RUNNING
        val cadence = taskRepo.getPrivacyConfig().cadence
        // This call sits outside the try block, so an exception here propagates out of doWork
        // instead of being recorded as FAILED. Both start fields take the same clock reading.
        taskRepo.recordTask(SecurityTaskRecord(
            taskId = taskId,
            taskType = "PRIVACY_ASSESSMENT",
            scheduledWindowStartEpochMs = startTime,
            actualStartEpochMs = startTime,
            status = SecurityTaskStatus.RUNNING,
            cadence = cadence
        ))

        try {
            // Stop is only checked here, before the assessment starts; a later stop surfaces as a
            // CancellationException in the catch block.
            if (isStopped) {
                taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.CANCELLED, cause = "Worker cancelled")
                return@withContext Result.failure()
            }

            val provider = AndroidPackagePrivacyProvider(applicationContext)
            val apps = provider.getInstalledApplications(includeSystemApps = false)

            val engine = PrivacyAssessmentEngine()
            val summary = engine.assess(apps)

            // Filter actionable findings (HIGH and CRITICAL)
            val actionableFindings = summary.findings.filter { it.severity.name in listOf("CRITICAL", "HIGH") }
            
            // Each event gets a fresh ID, but the deduplication key depends only on package and
            // rule. A repeated finding for the same app and rule therefore shares a key across
            // runs. The valueOf lookup works only because the filter passes nothing but the
            // CRITICAL and HIGH names.
            actionableFindings.forEach { finding ->
                val eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}"
                eventProcessor.processEvent(SecurityEvent(
                    eventId = eventId,
                    eventType = SecurityEventType.ACTIONABLE_PRIVACY_FINDING,
                    severity = SecurityEventSeverity.valueOf(finding.severity.name),
                    source = "ScheduledPrivacyWorker",
                    sourceEntityId = finding.ruleId,
                    summary = "${finding.appName}: ${finding.title}",
                    recommendedAction = finding.recommendation,
                    deduplicationKey = "privacy_risk_${finding.packageName}_${finding.ruleId}"
                ))
            }

            // Always publish a completion event; HIGH if there are actionable findings
            val successMsg = "Privacy assessment audited ${summary.totalAppsInspected} apps. ${summary.findings.size} findings detected."
            val completedEventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}"
            // The completion key buckets time by whole UTC days. For example, 1,700,000,000,000 ms
            // divided by 86,400,000 gives 19675 after integer division. Every run on the same day
            // therefore produces the same key.
            eventProcessor.processEvent(SecurityEvent(
                eventId = completedEventId,
                eventType = SecurityEventType.PRIVACY_ASSESSMENT_COMPLETED,
                severity = if (actionableFindings.isNotEmpty()) SecurityEventSeverity.HIGH else SecurityEventSeverity.INFO,
                source = "ScheduledPrivacyWorker",
                sourceEntityId = summary.assessmentId,
                summary = successMsg,
                recommendedAction = if (actionableFindings.isNotEmpty()) "Review privacy findings in LormeNo." else "No action required.",
                deduplicationKey = "privacy_completed_${System.currentTimeMillis() / 86400000}" // Once per day
            ))

            // Mark success with limitations
            taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.SUCCEEDED_WITH_LIMITATIONS, resultSummary = successMsg)
            // A run with findings still counts as WorkManager success; the findings are reported
            // only through events.
            Result.success()
        } catch (e: Exception) {
            // Coroutine cancellation arrives as CancellationException, which is an Exception, so a
            // stop during the assessment is recorded here as CANCELLED.
            if (e is CancellationException) {
                // A cancelled run returns failure, not retry.
                taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.CANCELLED, cause = "Worker cancelled")
                return@withContext Result.failure()
            }
            // Exceptions with no message fall back to a fixed cause text.
            taskRepo.updateTaskStatus(taskId, SecurityTaskStatus.FAILED, cause = e.message ?: "Privacy assessment failure")
            Result.failure()
        }
    }
}
