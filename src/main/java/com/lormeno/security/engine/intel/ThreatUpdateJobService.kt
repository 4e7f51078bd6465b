package com.lormeno.security.engine.intel

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Asynchronous Android Job background Service for Threat Updates.
 * Fired by the JobScheduler once the job's constraints are met.
 */
class ThreatUpdateJobService : JobService() {

    private val jobScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread. Returning true keeps the job open until the
        // coroutine calls jobFinished.
        jobScope.launch {
            try {
                val intelRepo = ThreatIntelligenceRepository.getInstance(applicationContext)
                intelRepo.checkForUpdates()
                jobFinished(params, false) // Successfully completed
            } catch (e: Exception) {
                // Any failure asks JobScheduler to retry under its backoff policy.
                jobFinished(params, true) // Notify scheduler to reschedule
            }
        }
        return true // Running in background
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Asks for a new run when constraints are lost or the system stops the job.
        return true // Reschedule after interruption
    }
}
