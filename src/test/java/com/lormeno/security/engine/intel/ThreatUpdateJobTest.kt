/*
 * Tests the scheduled side of threat-intel updates on Robolectric's JobScheduler. The first test
 * checks the job ThreatUpdateScheduler registers under default and custom constraints, that
 * scheduling again replaces it and that cancelling removes it. The second starts a stub feed
 * server, runs ThreatUpdateJobService's onStartJob, waits for the job to finish and reads the
 * outcome through the repository singleton and a fresh version store.
 */
package com.lormeno.security.engine.intel

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.lormeno.security.engine.intel.ThreatUpdateScheduler.Companion.THREAT_INTEL_JOB_ID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreatUpdateJobTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun `schedulePeriodicUpdate schedules the job under its constraints`() {
        val scheduler = ThreatUpdateScheduler(context)
        // The !! fails the test at once if the JobScheduler service is missing.
        val jobs = context.getSystemService(JobScheduler::class.java)!!

        // Defaults per these checks: periodic every 12 hours, persisted, needs battery not low,
        // any network and no idle device.
        assertTrue(scheduler.schedulePeriodicUpdate())
        val job = jobs.getPendingJob(THREAT_INTEL_JOB_ID)!!
        assertEquals(ComponentName(context, ThreatUpdateJobService::class.java), job.service)
        assertTrue(job.isPeriodic && job.isPersisted && job.isRequireBatteryNotLow)
        assertEquals(TimeUnit.HOURS.toMillis(12), job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertFalse(job.isRequireDeviceIdle)

        // Scheduling again replaces the job under the same id; 0 hours is raised to 1.
        assertTrue(scheduler.schedulePeriodicUpdate(ThreatUpdateConstraints(true, false, true, intervalHours = 0)))
        // single() also proves the second call replaced the job under this id rather than adding
        // one.
        val strict = jobs.allPendingJobs.single { it.id == THREAT_INTEL_JOB_ID } // WorkManager, started by the app, has jobs here too
        assertEquals(TimeUnit.HOURS.toMillis(1), strict.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, strict.networkType)
        // Per these checks the three flags in this order give unmetered network, no battery
        // requirement and an idle device.
        assertTrue(strict.isRequireDeviceIdle && !strict.isRequireBatteryNotLow)

        scheduler.cancelScheduledUpdates()
        // isScheduled reads the scheduler again, so this proves the job was removed.
        assertFalse(scheduler.isScheduled())
    }

    @Test
    fun `the job service runs an update check through getInstance and finishes the job`() {
        // use() ends the stub process even when an assertion fails.
        ThreatFeedStubProcess("feed-1046.json").use { stub ->
            System.setProperty("lormeno.server.url", stub.baseUrl)
            try {
                // The service is built and created through Robolectric so it has an application
                // context.
                val service = Robolectric.buildService(ThreatUpdateJobService::class.java).create().get()
                // Only the job id matters here; the other arguments are left empty or null.
                val params = JobParameters(
                    null, "", THREAT_INTEL_JOB_ID, PersistableBundle(), Bundle(), null, 0,
                    false, false, false, null, null, null
                )
                // True means the work goes on in the background, so the test has to poll for its
                // end.
                assertTrue(service.onStartJob(params))
                val deadline = System.currentTimeMillis() + 20_000
                // Polls every 20 ms for at most 20 seconds; the assertion below fails if the job
                // never finished.
                while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)

                assertTrue(shadowOf(service).isJobFinished)
                // The job asks for no reschedule even though the check itself was rejected.
                assertFalse(shadowOf(service).isRescheduleNeeded)
                // The check reached the stub, whose key the app's pinned verifier does not trust.
                val last = ThreatIntelligenceRepository.getInstance().getUpdateHistory().first()
                assertEquals("VERIFICATION_REJECTED", last.outcome)
                assertTrue(last.reason!!.startsWith("UNKNOWN_SIGNING_KEY"))
                // A fresh store over the same context sees the check time, so the service stored
                // it in persistent storage.
                assertTrue(ThreatDatabaseVersionStore(context).getLastCheckTimeMs() > 0)
            } finally {
                System.clearProperty("lormeno.server.url")
            }
        }
    }
}
