/*
 * Registers, cancels and checks a single persisted periodic JobScheduler job that runs
 * ThreatUpdateJobService, keyed by THREAT_INTEL_JOB_ID. Each method first needs a non-null context
 * and the system JobScheduler, and without them returns false or does nothing.
 * schedulePeriodicUpdate maps ThreatUpdateConstraints onto JobInfo settings.
 */
package com.lormeno.security.engine.intel

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Schedules intelligence feed update fetches with network, battery and idle constraints
 */
class ThreatUpdateScheduler(
    private val context: Context? = null,
    private val repository: ThreatIntelligenceRepository? = null
) {

    companion object {
        const val THREAT_INTEL_JOB_ID = 90210
        const val MINIMUM_INTERVAL_MINUTES = 15L // Android JobScheduler constraint limit
    }

    fun schedulePeriodicUpdate(
        constraints: ThreatUpdateConstraints = ThreatUpdateConstraints()
    ): Boolean {
        val androidContext = context ?: return false
        val scheduler = androidContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return false

        val componentName = ComponentName(androidContext, ThreatUpdateJobService::class.java)
        
        // Ensure custom intervals align with JobInfo hard minimums (>= 15 mins)
        val intervalMillis = TimeUnit.HOURS.toMillis(constraints.intervalHours.coerceAtLeast(1L))

        // The interval is whole hours with a minimum of 1, so 0 or -5 becomes 3,600,000 ms and the
        // default 12 becomes 43,200,000 ms. setPersisted keeps the job across reboots.
        val builder = JobInfo.Builder(THREAT_INTEL_JOB_ID, componentName)
            .setPeriodic(intervalMillis)
            .setPersisted(true)

        if (constraints.requiresUnmeteredNetwork) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }

        if (constraints.requiresBatteryNotLow) {
            builder.setRequiresBatteryNotLow(true)
        }

        if (constraints.requiresDeviceIdle) {
            builder.setRequiresDeviceIdle(true)
        }

        // Scheduling with the same ID replaces the pending job, so repeated calls leave only one
        // job.
        val result = scheduler.schedule(builder.build())
        return result == JobScheduler.RESULT_SUCCESS
    }

    fun cancelScheduledUpdates() {
        val androidContext = context ?: return
        val scheduler = androidContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
        scheduler?.cancel(THREAT_INTEL_JOB_ID)
    }

    fun isScheduled(): Boolean {
        val androidContext = context ?: return false
        val scheduler = androidContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return false
        // Matching on the fixed ID tells whether the sync is currently registered.
        return scheduler.allPendingJobs.any { it.id == THREAT_INTEL_JOB_ID }
    }
}
