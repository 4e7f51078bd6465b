/*
 * Tests drive the automation layer through the SecurityTaskCoordinator singleton on the
 * Robolectric application, covering registration of periodic work, saved schedules, background
 * scan and privacy workers, the event processor and the notifications it posts. Before every test
 * resetAutomation rebuilds the singletons over a fresh synchronous test WorkManager and empties
 * the cache dir the scan reads, and after it the work database is closed. Workers are started
 * through the scheduler, awaited by polling their unique work, and then checked through task
 * records, stored events and the list of notifications the shadowed NotificationManager has
 * received.
 */
package com.lormeno.security.automation

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lormeno.security.LormeNoApp
import com.lormeno.security.engine.intel.ThreatUpdateJobService
import com.lormeno.security.engine.intel.ThreatUpdateScheduler.Companion.THREAT_INTEL_JOB_ID
import com.lormeno.security.installApp
import com.lormeno.security.resetAutomation
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Schedules, background workers, events and notifications through SecurityTaskCoordinator as the app wires it. */
@RunWith(RobolectricTestRunner::class)
class SecurityAutomationTest {
    /**
     * Under Robolectric this is the app's own application object, which the first test casts to
     * LormeNoApp.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val workManager get() = WorkManager.getInstance(context)
    private val coordinator get() = SecurityTaskCoordinator.getInstance(context)
    /**
     * Every notification posted in this test, read through Robolectric's shadow of the system
     * NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * One hour in milliseconds (3,600,000), so periods read as 24 * hour, 168 * hour and so on.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)

    @Before
    fun setUp() {
        resetAutomation(context)
    }

    @After
    fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    /**
     * single() fails the test unless exactly one WorkInfo exists under the unique name, so it also
     * checks that no duplicate work was registered.
     */
    private fun unique(name: String) = workManager.getWorkInfosForUniqueWork(name).get().single()

    /**
     * Polls every 20 ms for up to 20 seconds. On timeout it returns the last WorkInfo rather than
     * throwing, so the caller's assertion reports the state actually reached.
     */
    private fun await(name: String, done: (WorkInfo) -> Boolean): WorkInfo {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val info = unique(name)
            if (done(info) || System.currentTimeMillis() > deadline) return info
            Thread.sleep(20)
        }
    }

    /**
     * Pairs each notification's channel with its title; a missing title becomes the string "null"
     * through Kotlin's toString on a null value.
     */
    private fun posted() = notifications.map { it.channelId to it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * Filters the events stored by the coordinator's event repository down to one type.
     */
    private fun events(type: SecurityEventType) = coordinator.eventRepository.getAllEvents().filter { it.eventType == type }

    /**
     * resetAutomation dropped what the real start registered, so onCreate is called again to
     * register everything against the fresh test WorkManager and JobScheduler.
     */
    @Test
    fun `the app's start registers the default daily scan, weekly privacy audit and threat-definition update job`() {
        (context as LormeNoApp).onCreate()

        val scan = unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_SCAN)
        assertEquals(WorkInfo.State.ENQUEUED, scan.state)
        // The daily scan repeats every 86,400,000 ms and needs both charging and a battery that is
        // not low, but no network.
        assertEquals(24 * hour, scan.periodicityInfo!!.repeatIntervalMillis)
        assertTrue(scan.constraints.requiresCharging() && scan.constraints.requiresBatteryNotLow())
        assertEquals(NetworkType.NOT_REQUIRED, scan.constraints.requiredNetworkType)
        val privacy = unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_PRIVACY)
        // The privacy audit repeats weekly (168 hours) and, unlike the scan, does not wait for
        // charging.
        assertEquals(168 * hour, privacy.periodicityInfo!!.repeatIntervalMillis)
        assertFalse(privacy.constraints.requiresCharging())
        // The update is a JobScheduler job, not WorkManager work, so it is looked up by its job
        // ID; the !! fails the test if nothing is pending.
        val update = context.getSystemService(JobScheduler::class.java)!!.getPendingJob(THREAT_INTEL_JOB_ID)!!
        assertEquals(ComponentName(context, ThreatUpdateJobService::class.java), update.service)
        assertEquals(12 * hour, update.intervalMillis)
    }

    @Test
    fun `schedule updates are saved and replace or cancel the unique periodic work`() {
        // A weekly, unmetered, non-charging config should become a 168-hour period with a one-hour
        // flex window and the matching constraints.
        val scan = ScheduledScanConfig(cadence = ScheduleCadence.WEEKLY, requiresCharging = false, requiresUnmeteredNetwork = true)
        coordinator.updateScanSchedule(scan)
        val scanWork = unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_SCAN)
        assertEquals(168 * hour, scanWork.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(hour, scanWork.periodicityInfo!!.flexIntervalMillis)
        assertEquals(NetworkType.UNMETERED, scanWork.constraints.requiredNetworkType)
        assertFalse(scanWork.constraints.requiresCharging())
        val privacy = ScheduledPrivacyConfig(cadence = ScheduleCadence.DAILY, preferredHourOfDay = 5)
        coordinator.updatePrivacySchedule(privacy)
        assertEquals(24 * hour, unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_PRIVACY).periodicityInfo!!.repeatIntervalMillis)

        // New repositories built over the same preferences file read the configs back, which shows
        // they were saved and not only held in memory.
        val prefs = context.getSharedPreferences("lormeno_security_tasks", Context.MODE_PRIVATE)
        assertEquals(scan, SecurityTaskRepository(prefs).getScanConfig())
        assertEquals(privacy, SecurityTaskRepository(prefs).getPrivacyConfig())

        // MANUAL_ONLY for the scan and isEnabled = false for privacy both cancel the unique work.
        // The WorkInfo stays readable as CANCELLED, and the scan config is still saved with its
        // new cadence.
        coordinator.updateScanSchedule(scan.copy(cadence = ScheduleCadence.MANUAL_ONLY))
        coordinator.updatePrivacySchedule(privacy.copy(isEnabled = false))
        assertEquals(WorkInfo.State.CANCELLED, unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_SCAN).state)
        assertEquals(WorkInfo.State.CANCELLED, unique(SecurityTaskScheduler.UNIQUE_WORK_SCHEDULED_PRIVACY).state)
        assertEquals(ScheduleCadence.MANUAL_ONLY, SecurityTaskRepository(prefs).getScanConfig().cadence)
    }

    @Test
    fun `the scheduler registers and cancels the threat-intel update job`() {
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        // Returns true when the job was accepted; its 12-hour period is then read back from the
        // pending job.
        assertTrue(coordinator.scheduler!!.scheduleThreatIntelUpdates())
        assertEquals(12 * hour, jobs.getPendingJob(THREAT_INTEL_JOB_ID)!!.intervalMillis)
        coordinator.scheduler!!.cancelThreatIntelUpdates()
        assertNull(jobs.getPendingJob(THREAT_INTEL_JOB_ID))
    }

    @Test
    fun `the immediate scan reports the EICAR file and a high-risk APK from the cache`() {
        // The escaped dollar signs keep Kotlin from treating them as templates, so the file holds
        // the literal test string.
        File(context.cacheDir, "eicar.com").writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*")
        // An in-memory zip that looks like an APK: a plain-text manifest naming two permissions
        // and a classes.dex holding a dex header.
        File(context.cacheDir, "banker.apk").writeBytes(ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("package=\"com.example.bad\" android.permission.BIND_ACCESSIBILITY_SERVICE android.permission.SYSTEM_ALERT_WINDOW".toByteArray())
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write("dex\n035".toByteArray())
            }
        }.toByteArray())

        // Both cache files are scanned, so the summary counts 2 items and 2 threats.
        coordinator.scheduler!!.triggerImmediateScan()
        assertEquals(WorkInfo.State.SUCCEEDED, await(SecurityTaskScheduler.UNIQUE_WORK_IMMEDIATE_SCAN) { it.state.isFinished }.state)

        // updateTaskStatus only changes a record that exists, so a SUCCEEDED record was RUNNING first.
        val task = coordinator.taskRepository.getAllRecords().single()
        assertEquals(SecurityTaskStatus.SUCCEEDED, task.status)
        assertEquals("SCAN", task.taskType)
        assertNotNull(task.actualStartEpochMs)
        assertNotNull(task.actualFinishEpochMs)
        assertEquals("Scheduled scan completed: 2 items inspected, 2 threats identified.", task.resultSummary)

        val malicious = events(SecurityEventType.MALICIOUS_THREAT_DETECTED).single()
        assertEquals(SecurityEventSeverity.CRITICAL, malicious.severity)
        // The SHA-256 of the test file's bytes; LocalScanEngineTest asserts the same value.
        assertEquals("275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f", malicious.relatedHash)
        assertEquals(SecurityEventSeverity.HIGH, events(SecurityEventType.HIGH_RISK_THREAT_DETECTED).single().severity)
        // With a malicious file found, the completion event is CRITICAL; on a clean cache the next
        // test sees INFO.
        assertEquals(SecurityEventSeverity.CRITICAL, events(SecurityEventType.SCAN_COMPLETED).single().severity)
        // Compared as a set, so the order of posting does not matter.
        assertEquals(setOf(
            SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS to "Malicious Threat Detected",
            SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS to "High Risk File Detected",
            SecurityNotificationChannels.CHANNEL_SCAN_ACTIVITY to "Scan Completed"
        ), posted().toSet())
    }

    @Test
    fun `a scan of a clean cache inspects one health-check item and stays quiet`() {
        coordinator.scheduler!!.triggerImmediateScan()
        assertEquals(WorkInfo.State.SUCCEEDED, await(SecurityTaskScheduler.UNIQUE_WORK_IMMEDIATE_SCAN) { it.state.isFinished }.state)

        assertEquals("Scheduled scan completed: 1 items inspected, 0 threats identified.",
            coordinator.taskRepository.getAllRecords().single().resultSummary)
        // No threats gives the completion event INFO severity.
        assertEquals(SecurityEventSeverity.INFO, events(SecurityEventType.SCAN_COMPLETED).single().severity)
        assertTrue(notifications.isEmpty()) // INFO, with informational notifications off by default
    }

    @Test
    fun `a scan that starts while another runs is deferred and retried`() {
        // The running flag lives outside the rebuilt singletons, so it is set directly to stand
        // for a scan already in progress.
        val lock = ScheduledScanWorker.isScanRunning()
        lock.set(true)
        try {
            coordinator.scheduler!!.triggerImmediateScan()
            // Waits for the first attempt to end and the retry to be queued: one attempt counted
            // and the state back to ENQUEUED.
            val retried = await(SecurityTaskScheduler.UNIQUE_WORK_IMMEDIATE_SCAN) { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED }
            assertEquals(WorkInfo.State.ENQUEUED, retried.state)
            // The blocked attempt leaves a single DEFERRED record that carries the lock as its
            // reason.
            val deferred = coordinator.taskRepository.getAllRecords().single()
            assertEquals(SecurityTaskStatus.DEFERRED, deferred.status)
            assertEquals("Concurrency lock active", deferred.failureReason)
            assertTrue(lock.get()) // the deferred run leaves the running scan's lock alone

            // Releasing the flag lets the retry take the lock and run.
            lock.set(false)
            // Marked until it runs: the scheduler registers the retry afresh just after the state turns ENQUEUED.
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            // Every poll that finds the work unfinished marks the retry's delay as met and then
            // returns false so polling goes on, because the retry would otherwise wait out its
            // backoff.
            assertEquals(WorkInfo.State.SUCCEEDED, await(SecurityTaskScheduler.UNIQUE_WORK_IMMEDIATE_SCAN) {
                it.state.isFinished || run { driver.setInitialDelayMet(retried.id); false }
            }.state)
            // The retry adds its own SUCCEEDED record instead of updating the DEFERRED one, and
            // getAllRecords lists it first.
            assertEquals(listOf(SecurityTaskStatus.SUCCEEDED, SecurityTaskStatus.DEFERRED),
                coordinator.taskRepository.getAllRecords().map { it.status })
        } finally {
            // The flag survives resetAutomation, so it is cleared even when an assertion fails, or
            // later scans would all be deferred.
            lock.set(false)
        }
    }

    @Test
    fun `the privacy audit raises an actionable finding for an accessibility and overlay app`() {
        // Accessibility is requested but not granted, and overlay is granted; both still produce
        // findings.
        installApp("com.example.spy", "Spy", mapOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE" to false, "android.permission.SYSTEM_ALERT_WINDOW" to true))

        coordinator.scheduler!!.triggerImmediatePrivacyAssessment()
        assertEquals(WorkInfo.State.SUCCEEDED, await(SecurityTaskScheduler.UNIQUE_WORK_IMMEDIATE_PRIVACY) { it.state.isFinished }.state)

        val task = coordinator.taskRepository.getAllRecords().single()
        assertEquals(SecurityTaskStatus.SUCCEEDED_WITH_LIMITATIONS, task.status)
        val findings = events(SecurityEventType.ACTIONABLE_PRIVACY_FINDING)
        // Exactly two findings with rule IDs, and one of them is CRITICAL, with the app's label in
        // its summary.
        assertEquals(listOf("RULE-PRIV-001", "RULE-PRIV-002"), findings.mapNotNull { it.sourceEntityId }.sorted())
        val critical = findings.single { it.severity == SecurityEventSeverity.CRITICAL }
        assertEquals("Spy: Holds Accessibility Control Privileges", critical.summary)
        assertEquals(SecurityEventSeverity.HIGH, events(SecurityEventType.PRIVACY_ASSESSMENT_COMPLETED).single().severity)
        assertTrue(SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS to "Actionable Privacy Finding" in posted())
    }

    /**
     * The event ID joins key, time and severity, so events that share a deduplication key still
     * get distinct IDs.
     */
    private fun event(type: SecurityEventType, severity: SecurityEventSeverity, key: String, at: Long = System.currentTimeMillis()) =
        SecurityEvent(eventId = "evt_$key$at$severity", eventType = type, severity = severity, timestampEpochMs = at,
            source = "test", summary = "$type $severity", recommendedAction = "none", deduplicationKey = key)

    @Test
    fun `the policy records every event but posts only what the settings and recent alerts allow`() {
        val prefs = coordinator.notificationPolicyRepo
        val processor = coordinator.eventProcessor
        val now = System.currentTimeMillis()

        // With protection updates off, even a CRITICAL feed event is not posted, and an INFO scan
        // event is not posted either.
        prefs.setProtectionUpdatesEnabled(false)
        assertFalse(processor.processEvent(event(SecurityEventType.THREAT_FEED_UPDATED, SecurityEventSeverity.CRITICAL, "feed")))
        assertFalse(processor.processEvent(event(SecurityEventType.SCAN_COMPLETED, SecurityEventSeverity.INFO, "scan")))

        // The first HIGH event for key "file" is posted; a second at the same severity an hour
        // later is suppressed.
        assertTrue(processor.processEvent(event(SecurityEventType.HIGH_RISK_THREAT_DETECTED, SecurityEventSeverity.HIGH, "file", now)))
        assertFalse(processor.processEvent(event(SecurityEventType.HIGH_RISK_THREAT_DETECTED, SecurityEventSeverity.HIGH, "file", now + hour)))
        // A rise in severity within the hour is posted again, replacing the first (one key, one ID).
        assertTrue(processor.processEvent(event(SecurityEventType.MALICIOUS_THREAT_DETECTED, SecurityEventSeverity.CRITICAL, "file", now + hour)))

        // Quiet hours run from the current hour to two hours later, wrapping with % 24 (at 23 they
        // end at 1), so now is quiet. The HIGH event is held back and the CRITICAL one still goes
        // out.
        val thisHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        prefs.setQuietHours(true, thisHour, (thisHour + 2) % 24)
        assertFalse(processor.processEvent(event(SecurityEventType.PHISHING_URL_BLOCKED, SecurityEventSeverity.HIGH, "url")))
        assertTrue(processor.processEvent(event(SecurityEventType.IDENTITY_BREACH_DETECTED, SecurityEventSeverity.CRITICAL, "breach")))

        // All seven events are stored whatever the decision: feed, scan, three for "file", url and
        // breach.
        assertEquals(7, coordinator.eventRepository.getAllEvents().size)
        // Only two remain posted, because the CRITICAL "file" notification replaced the HIGH one.
        assertEquals(listOf("Malicious Threat Detected", "Identity Compromise Alert"), posted().map { it.second })
        // Quiet hours from 22 to 7 wrap past midnight: 23 and 6 are quiet, 7 is not.
        prefs.setQuietHours(true)
        // Today's calendar with only the hour changed, so evaluate can be tried at any hour.
        val at = { h: Int -> Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h) } }
        // A distinct key per call keeps deduplication from deciding these cases.
        val medium = { key: String -> event(SecurityEventType.SCAN_FAILED, SecurityEventSeverity.MEDIUM, key) }
        assertEquals(SecurityNotificationPolicy.NotificationDecision.SUPPRESS_QUIET_HOURS, coordinator.policy.evaluate(medium("a"), at(23)))
        assertEquals(SecurityNotificationPolicy.NotificationDecision.SUPPRESS_QUIET_HOURS, coordinator.policy.evaluate(medium("b"), at(6)))
        assertEquals(SecurityNotificationPolicy.NotificationDecision.DISPATCH, coordinator.policy.evaluate(medium("c"), at(7)))
    }

    @Test
    fun `with redaction on the lock screen shows a generic title and text`() {
        // A CRITICAL event is posted despite redaction, and its full text is the summary built by
        // the event helper.
        coordinator.eventProcessor.processEvent(event(SecurityEventType.MALICIOUS_THREAT_DETECTED, SecurityEventSeverity.CRITICAL, "eicar"))

        val posted = notifications.single()
        assertEquals(SecurityNotificationChannels.CHANNEL_SECURITY_ALERTS, posted.channelId)
        assertEquals("MALICIOUS_THREAT_DETECTED CRITICAL", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Private visibility makes the lock screen show publicVersion, whose title and text carry
        // no details of the event.
        assertEquals(Notification.VISIBILITY_PRIVATE, posted.visibility)
        val public = posted.publicVersion.extras
        assertEquals("LormeNo Security Alert", public.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Security issue detected. Unlock your device to review details.", public.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun `a feed past its age raises THREAT_FEED_STALE, posted once a day`() {
        val now = System.currentTimeMillis()
        // At 71 hours old the feed is not yet stale; at 73 it is, so the limit lies between the
        // two.
        coordinator.checkStaleThreatIntel(now - 71 * hour)
        assertTrue(events(SecurityEventType.THREAT_FEED_STALE).isEmpty())

        // Both stale checks record an event, but only one notification is posted.
        coordinator.checkStaleThreatIntel(now - 73 * hour)
        coordinator.checkStaleThreatIntel(now - 73 * hour)
        assertEquals(2, events(SecurityEventType.THREAT_FEED_STALE).size)
        assertEquals(listOf(SecurityNotificationChannels.CHANNEL_PROTECTION_UPDATES to "Threat Intelligence Stale"), posted())
    }
}
