/*
 * Schedules background work through WorkManager: periodic security scans and privacy assessments,
 * one-off immediate runs of each, and threat-intel updates handed to ThreatUpdateScheduler. Each
 * job is keyed by a unique work name from the companion object, so scheduling again updates the
 * existing job instead of adding another, and a disabled or manual-only config cancels that name.
 * computeInitialDelayMinutes aligns the first periodic run to the preferred hour. getInstance
 * shares one instance per process, built on the application context.
 */
package com.lormeno.security.automation

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.lormeno.security.engine.intel.ThreatUpdateConstraints
import com.lormeno.security.engine.intel.ThreatUpdateScheduler
import java.util.Calendar
import java.util.concurrent.TimeUnit

class SecurityTaskScheduler(
    private val context: Context,
    private val workManager: WorkManager = WorkManager.getInstance(context)
) {

    private val threatScheduler = ThreatUpdateScheduler(context)

    /**
     * Returns false, after cancelling any existing periodic scan, when the config is disabled or
     * manual-only; otherwise it enqueues the job and returns true.
     */
    fun scheduleScan(config: ScheduledScanConfig): Boolean {
        if (!config.isEnabled || config.cadence == ScheduleCadence.MANUAL_ONLY) {
            cancelScheduledScan()
            return false
        }

        // Battery-not-low is always required. Charging is required only on request, and the
        // network is either unmetered or not needed at all.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .apply {
                if (config.requiresCharging) {
                    setRequiresCharging(true)
                }
                if (config.requiresUnmeteredNetwork) {
                    setRequiredNetworkType(NetworkType.UNMETERED)
                } else {
                    setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                }
            }
            .build()

        // WEEKLY gives 168 hours and every other enabled cadence falls back to daily. The one-hour
        // flex lets WorkManager run the scan in the last hour of each period.
        val interval = if (config.cadence == ScheduleCadence.WEEKLY) 168L else 24L
        val flexInterval = 1L

        val initialDelayMinutes = computeInitialDelayMinutes(config.preferredHourOfDay)

        val request = PeriodicWorkRequestBuilder<ScheduledScanWorker>(
            interval,
            TimeUnit.HOURS,
            flexInterval,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .addTag("lormeno_scan")
            .build()

        // UPDATE applies the new spec to an already enqueued scan under this name rather than
        // enqueueing a duplicate.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_SCHEDULED_SCAN,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        return true
    }

    fun cancelScheduledScan() {
        workManager.cancelUniqueWork(UNIQUE_WORK_SCHEDULED_SCAN)
    }

    fun schedulePrivacyAssessment(config: ScheduledPrivacyConfig): Boolean {
        if (!config.isEnabled || config.cadence == ScheduleCadence.MANUAL_ONLY) {
            cancelPrivacyAssessment()
            return false
        }

        // Privacy assessments need only battery-not-low, with no charging or network constraint.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        val interval = if (config.cadence == ScheduleCadence.WEEKLY) 168L else 24L
        // The two-hour flex window is wider than the scan's.
        val flexInterval = 2L

        val initialDelayMinutes = computeInitialDelayMinutes(config.preferredHourOfDay)

        val request = PeriodicWorkRequestBuilder<ScheduledPrivacyAssessmentWorker>(
            interval,
            TimeUnit.HOURS,
            flexInterval,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .addTag("lormeno_privacy")
            .build()

        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_SCHEDULED_PRIVACY,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
        return true
    }

    fun cancelPrivacyAssessment() {
        workManager.cancelUniqueWork(UNIQUE_WORK_SCHEDULED_PRIVACY)
    }

    /**
     * Has no constraints, so it can run at once. REPLACE cancels a pending or running immediate
     * scan and starts fresh, leaving the periodic scan untouched because it uses a different name.
     */
    fun triggerImmediateScan() {
        val request = OneTimeWorkRequestBuilder<ScheduledScanWorker>()
            .addTag("lormeno_immediate")
            .build()
        workManager.enqueueUniqueWork(
            UNIQUE_WORK_IMMEDIATE_SCAN,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun triggerImmediatePrivacyAssessment() {
        val request = OneTimeWorkRequestBuilder<ScheduledPrivacyAssessmentWorker>()
            .addTag("lormeno_immediate_privacy")
            .build()
        workManager.enqueueUniqueWork(
            UNIQUE_WORK_IMMEDIATE_PRIVACY,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * The result is whatever ThreatUpdateScheduler reports.
     */
    fun scheduleThreatIntelUpdates(constraints: ThreatUpdateConstraints = ThreatUpdateConstraints()): Boolean {
        return threatScheduler.schedulePeriodicUpdate(constraints)
    }

    fun cancelThreatIntelUpdates() {
        threatScheduler.cancelScheduledUpdates()
    }

    /**
     * Minutes from now to the next start of the given local hour, clamped to 0–23. At 14:30 with
     * target 9, today's 09:00 has passed, so it moves to tomorrow and gives 1110. With target 15
     * it gives 30.
     */
    fun computeInitialDelayMinutes(targetHourOfDay: Int): Long {
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, targetHourOfDay.coerceIn(0, 23))
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Moving an exact match to the next day gives a full-day wait instead of a zero delay.
        if (target.before(now) || target == now) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        val diffMillis = target.timeInMillis - now.timeInMillis
        // toMinutes truncates partial minutes, and the lower bound keeps the result from going
        // negative.
        return TimeUnit.MILLISECONDS.toMinutes(diffMillis).coerceAtLeast(0)
    }

    companion object {
        const val UNIQUE_WORK_SCHEDULED_SCAN = "lormeno_scheduled_scan"
        const val UNIQUE_WORK_SCHEDULED_PRIVACY = "lormeno_scheduled_privacy"
        const val UNIQUE_WORK_IMMEDIATE_SCAN = "lormeno_immediate_scan"
        const val UNIQUE_WORK_IMMEDIATE_PRIVACY = "lormeno_immediate_privacy"

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside synchronized keeps two threads from creating separate instances.
         */
        @Volatile
        private var INSTANCE: SecurityTaskScheduler? = null

        fun getInstance(context: Context): SecurityTaskScheduler {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SecurityTaskScheduler(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
