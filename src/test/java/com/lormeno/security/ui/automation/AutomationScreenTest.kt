/*
 * Drives the Automation screen under Robolectric and checks each click against two stores: the
 * repositories of the SecurityTaskCoordinator singleton, and WorkManager's unique work. setUp
 * calls resetAutomation and tearDown closes the test work database, so records, preferences and
 * work from one test don't reach the next. Every test calls show() only after any seeding, because
 * the view model is built there from the application context and reads that state. Helpers pick
 * nodes by text and index or by position among toggleable nodes, or read the single WorkInfo
 * behind a unique work name.
 */
package com.lormeno.security.ui.automation

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.automation.SecurityEvent
import com.lormeno.security.automation.SecurityEventSeverity
import com.lormeno.security.automation.SecurityEventType
import com.lormeno.security.automation.SecurityNotificationPolicy.NotificationDecision
import com.lormeno.security.automation.SecurityTaskCoordinator
import com.lormeno.security.automation.SecurityTaskRecord
import com.lormeno.security.automation.SecurityTaskScheduler.Companion.UNIQUE_WORK_IMMEDIATE_PRIVACY
import com.lormeno.security.automation.SecurityTaskScheduler.Companion.UNIQUE_WORK_IMMEDIATE_SCAN
import com.lormeno.security.automation.SecurityTaskScheduler.Companion.UNIQUE_WORK_SCHEDULED_PRIVACY
import com.lormeno.security.automation.SecurityTaskScheduler.Companion.UNIQUE_WORK_SCHEDULED_SCAN
import com.lormeno.security.automation.SecurityTaskStatus
import com.lormeno.security.resetAutomation
import com.lormeno.security.ui.theme.LormeNoTheme
import com.lormeno.security.ui.withComposeHost
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Automation screen over AutomationViewModel.createDefault(context), with WorkManager under test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp-xhdpi")
class AutomationScreenTest {
    /**
     * The application context is the one handed to the view model, the coordinator and
     * WorkManager, so all three look at the same state.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(rule)

    /**
     * A getter, so each use asks getInstance again instead of keeping an instance taken when the
     * test class was constructed.
     */
    private val coordinator get() = SecurityTaskCoordinator.getInstance(context)
    /**
     * One hour is 3,600,000 ms, so the weekly cadence is checked as 168 * hour = 604,800,000 ms.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)
    /**
     * Counts onBack calls; the Back button click expects exactly 1.
     */
    private var backs = 0

    @Before
    fun setUp() {
        resetAutomation(context)
    }

    @After
    fun tearDown() = WorkManagerTestInitHelper.closeWorkDatabase()

    private fun show() {
        // A new view model on every call, so it starts from whatever the repositories hold at that
        // moment.
        val viewModel = AutomationViewModel.createDefault(context)
        rule.setContent { LormeNoTheme { AutomationScreen(viewModel, onBack = { backs++ }) } }
    }

    /**
     * get() blocks on the future, and single() throws when the name has no WorkInfo or more than
     * one; a cancelled unique work is still found, in its CANCELLED state.
     */
    private fun unique(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /**
     * Where several nodes share a text, index picks among them in semantics-tree order: 0 is the
     * scan card's chip, 1 the privacy card's.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    /**
     * onNodeWithText fails on zero matches and also on more than one, so each notice text must
     * appear exactly once.
     */
    private fun assertNotice(text: String) = rule.onNodeWithText(text).assertExists()

    // The cards' rows add no semantics of their own, so a switch is found by its place among the tab's switches.
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    /**
     * Unlike assertNotice, this passes when the text appears several times, as SUCCEEDED may; the
     * text doubles as the failure message.
     */
    private fun shown(text: String) = assertTrue(text, rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())

    @Test
    fun scheduleChoicesAreSavedAndReplaceOrCancelThePeriodicWork() {
        show()
        click("Weekly")
        assertNotice("Scan schedule updated to weekly")
        // The interval is read back from WorkManager rather than from the repository, so this
        // checks the request that was actually enqueued.
        assertEquals(168 * hour, unique(UNIQUE_WORK_SCHEDULED_SCAN).periodicityInfo!!.repeatIntervalMillis)

        // The hour's only control is the one button with neither text nor description: 2:00 (the default) becomes 3:00.
        rule.onNode(SemanticsMatcher("unlabelled button") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config &&
                SemanticsProperties.ContentDescription !in it.config
        }).performClick()
        // Only one tap was made, so 3:00 shows the hour steps by one from the default.
        rule.onNodeWithText("3:00").assertExists()
        // The first two switches are the charging and unmetered-network constraints, as the stored
        // config below shows: charging starts on and ends off, unmetered starts off and ends on.
        switch(0).assertIsOn().performClick().assertIsOff()
        switch(1).assertIsOff().performClick().assertIsOn()
        val scan = coordinator.taskRepository.getScanConfig()
        // Four fields compared as one list, so a failure prints all of them together.
        assertEquals(listOf(ScheduleCadence.WEEKLY, 3, false, true),
            listOf(scan.cadence, scan.preferredHourOfDay, scan.requiresCharging, scan.requiresUnmeteredNetwork))
        // The unique work re-read after the switch changes carries the new constraints, so the
        // enqueued request follows the switches and not only the stored config.
        val work = unique(UNIQUE_WORK_SCHEDULED_SCAN)
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertFalse(work.constraints.requiresCharging())
        assertEquals(NetworkType.UNMETERED, work.constraints.requiredNetworkType)

        click("Manual Only")
        assertNotice("Scan schedule updated to manual only")
        assertEquals(ScheduleCadence.MANUAL_ONLY, coordinator.taskRepository.getScanConfig().cadence)
        // Manual Only leaves the unique name with a CANCELLED WorkInfo rather than with none.
        assertEquals(WorkInfo.State.CANCELLED, unique(UNIQUE_WORK_SCHEDULED_SCAN).state)

        // The privacy card's chips come second: Weekly, then Manual Only.
        click("Weekly", 1)
        // The privacy notice names no cadence, unlike the scan's.
        assertNotice("Privacy audit schedule updated")
        assertEquals(WorkInfo.State.ENQUEUED, unique(UNIQUE_WORK_SCHEDULED_PRIVACY).state)
        assertEquals(168 * hour, unique(UNIQUE_WORK_SCHEDULED_PRIVACY).periodicityInfo!!.repeatIntervalMillis)
        click("Manual Only", 1)
        assertEquals(ScheduleCadence.MANUAL_ONLY, coordinator.taskRepository.getPrivacyConfig().cadence)
        assertEquals(WorkInfo.State.CANCELLED, unique(UNIQUE_WORK_SCHEDULED_PRIVACY).state)

        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun runNowEnqueuesTheScanAndAuditWhoseRecordsAndEventsShowInHistory() {
        show()
        click("Start Immediate Scheduled Scan")
        assertNotice("Immediate background security scan enqueued.")
        click("Start Immediate Permission Audit")
        assertNotice("Immediate background privacy audit enqueued.")
        // Polls for up to 20 s until both immediate works are finished; isFinished also holds for
        // FAILED and CANCELLED, so the scan's SUCCEEDED is asserted separately afterwards.
        rule.waitUntil(20_000) {
            listOf(UNIQUE_WORK_IMMEDIATE_SCAN, UNIQUE_WORK_IMMEDIATE_PRIVACY).all { unique(it).state.isFinished }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, unique(UNIQUE_WORK_IMMEDIATE_SCAN).state)

        click("History")
        // Two events are expected, one for each run-now work, and the header shows the count in
        // parentheses.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Active Security & Automated Remediation Events (2)").fetchSemanticsNodes().isNotEmpty() }
        // The scan record is labelled DAILY and the audit WEEKLY although both ran immediately,
        // and the audit ends SUCCEEDED_WITH_LIMITATIONS.
        listOf("SCAN (DAILY)", "SUCCEEDED", "Scheduled scan completed: 1 items inspected, 0 threats identified.",
            "PRIVACY_ASSESSMENT (WEEKLY)", "SUCCEEDED_WITH_LIMITATIONS", "Scan Completed", "Privacy Assessment Completed"
        ).forEach { shown(it) }
    }

    @Test
    fun eachNotificationToggleChangesThePreferenceThePolicyReads() {
        show()
        click("Notifications")
        // In screen order: Security Alerts, Scan Activity, Protection & Feed Updates, Scheduled Reminders,
        // Informational Notifications, Redact Lock-Screen Details, Quiet Hours.
        (0 until 7).forEach { switch(it).performClick() }

        // Comparing against defaults.copy holds every other field at its default, so a click that
        // changed anything beyond its own field would fail the equality.
        val defaults = NotificationPreferences()
        assertEquals(defaults.copy(
            securityAlertsEnabled = false, scanActivityEnabled = false, protectionUpdatesEnabled = false,
            scheduledRemindersEnabled = false, informationalNotificationsEnabled = true,
            redactLockScreenContent = false, quietHoursEnabled = true
        ), coordinator.notificationPolicyRepo.getPreferences())
        val threat = SecurityEvent(eventId = "e1", eventType = SecurityEventType.MALICIOUS_THREAT_DETECTED,
            severity = SecurityEventSeverity.CRITICAL, source = "test", summary = "s", recommendedAction = "a", deduplicationKey = "k")
        // With security alerts off, even a CRITICAL threat event is suppressed as disabled by the
        // user.
        assertEquals(NotificationDecision.SUPPRESS_DISABLED_BY_USER, coordinator.policy.evaluate(threat))

        // Turning only the first switch back on is enough for DISPATCH, though quiet hours stay
        // enabled from the loop above.
        switch(0).performClick().assertIsOn()
        assertEquals(NotificationDecision.DISPATCH, coordinator.policy.evaluate(threat))
    }

    @Test
    fun markReadAndDismissChangeTheEventAndClearLogEmptiesBothLists() {
        // Seeded before show(), so the screen's first state already holds one failed task and two
        // events.
        coordinator.taskRepository.recordTask(SecurityTaskRecord(taskId = "t1", taskType = "SCAN", cadence = ScheduleCadence.DAILY,
            scheduledWindowStartEpochMs = System.currentTimeMillis(), status = SecurityTaskStatus.FAILED, failureReason = "Storage unreadable"))
        listOf("a", "b").forEach {
            coordinator.eventRepository.recordEvent(SecurityEvent(eventId = it, eventType = SecurityEventType.SCAN_FAILED,
                severity = SecurityEventSeverity.MEDIUM, source = "test", summary = "Scan $it failed", recommendedAction = "Retry", deduplicationKey = it))
        }
        show()
        click("History")
        // The failed record's failureReason is shown after a "Reason: " prefix.
        rule.onNodeWithText("Reason: Storage unreadable").assertExists()

        // Clicks the first event's button; afterwards exactly one stored event is read and only
        // the other still offers Mark read.
        click("Mark read")
        rule.waitForIdle()
        assertEquals(1, coordinator.eventRepository.getAllEvents().count { it.isRead })
        assertEquals(1, rule.onAllNodesWithText("Mark read").fetchSemanticsNodes().size)
        // The second Dismiss button; the dismissed event is then found in the repository by its
        // isDismissed flag rather than by assuming which one it was.
        click("Dismiss", 1)
        // The dismissed event leaves the list and the count.
        rule.onNodeWithText(coordinator.eventRepository.getAllEvents().single { it.isDismissed }.summary).assertDoesNotExist()
        // The header's count drops from 2 to 1.
        rule.onNodeWithText("Active Security & Automated Remediation Events (1)").assertExists()

        click("Clear Log")
        assertNotice("Task execution and security event history cleared.")
        // Clear Log empties both repositories, and the screen then shows the empty-history message
        // and a count of 0.
        assertTrue(coordinator.taskRepository.getAllRecords().isEmpty() && coordinator.eventRepository.getAllEvents().isEmpty())
        rule.onNodeWithText("No background execution logs recorded yet. Enable scans to populate history.").assertExists()
        rule.onNodeWithText("Active Security & Automated Remediation Events (0)").assertExists()
    }
}
