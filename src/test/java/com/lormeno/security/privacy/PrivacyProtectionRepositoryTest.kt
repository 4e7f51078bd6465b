/*
 * Tests the privacy features through PrivacyProtectionRepository.createDefault, on apps faked in
 * Robolectric's package manager. Before each test, three user apps and one system app are
 * installed, each with a map from a requested permission to whether it is granted. Tests run the
 * permission audit and check rule ids, severities, their order, dismissal, report export and
 * clearing, the consent-gated email breach check, the breach provider's own statuses and the
 * settings shortcuts. Each repository is built fresh, but consent is read from SharedPreferences,
 * so it carries over to a second repository on the same context.
 */
package com.lormeno.security.privacy

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.lormeno.security.installApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.TimeZone

/** The privacy jobs through PrivacyProtectionRepository.createDefault, as the app wires them. */
// LormeNoApp, the manifest's application, is not yet compiled while the build lists packages one by one.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivacyProtectionRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()


    @Before
    fun installApps() {
        // The label holds quotes so that the JSON report test can check they come back intact.
        installApp("com.example.spy", "Spy \"Pro\"", mapOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE" to false,
            "android.permission.SYSTEM_ALERT_WINDOW" to true))
        installApp("com.example.tracker", "Tracker", mapOf("android.permission.ACCESS_BACKGROUND_LOCATION" to true))
        installApp("com.example.meet", "Meet", mapOf(
            "android.permission.CAMERA" to true, "android.permission.RECORD_AUDIO" to true))
        // A system app is only inspected when includeSystemApps is true.
        installApp("com.android.messaging", "Messages", mapOf("android.permission.READ_SMS" to true), system = true)
    }

    @Test
    fun auditFindsRuleMatchesInUserAppsSortedBySeverityAndDismissRemovesOne() = runBlocking {
        val repo = PrivacyProtectionRepository.createDefault(context)
        val summary = repo.runAssessment()

        // The system app is left out, so only the three user apps are counted.
        assertEquals(3, summary.totalAppsInspected)
        assertEquals(3, summary.appsWithSensitivePermissionsCount)
        // The ids come back sorted by severity: the spy app's critical finding first and the meet
        // app's medium one last.
        assertEquals(listOf("RULE-PRIV-001", "RULE-PRIV-002", "RULE-PRIV-003", "RULE-PRIV-004"), summary.findings.map { it.ruleId })
        assertEquals(listOf(PrivacySeverity.CRITICAL, PrivacySeverity.HIGH, PrivacySeverity.HIGH, PrivacySeverity.MEDIUM),
            summary.findings.map { it.severity })
        assertEquals("com.example.tracker", summary.findings[2].packageName)
        // The run is expected to report limitations even when it completes.
        assertEquals(PrivacyEngineStatus.COMPLETED_WITH_LIMITATIONS, repo.state.value.status)
        assertEquals(3, repo.state.value.appsWithSensitivePermissionsCount)

        val dismissed = summary.findings[0].findingId
        // Dismissing removes the finding from the published state, which goes from four findings
        // to three.
        repo.dismissFinding(dismissed)
        assertEquals(3, repo.state.value.findings.size)
        assertFalse(repo.state.value.findings.any { it.findingId == dismissed })

        // With system apps included, four apps are inspected and the messaging app's granted SMS
        // permission yields RULE-PRIV-005.
        val withSystem = repo.runAssessment(includeSystemApps = true)
        assertEquals(4, withSystem.totalAppsInspected)
        assertTrue(withSystem.findings.any { it.ruleId == "RULE-PRIV-005" && it.packageName == "com.android.messaging" })
        // The dismissed finding stays dismissed when the next audit reports it again.
        assertFalse(repo.state.value.findings.any { it.ruleId == "RULE-PRIV-001" })
    }

    @Test
    fun appGuardingAnAccessibilityServiceIsReported() = runBlocking {
        // Installed with no permissions, so its only finding must come from the service guarded by
        // the accessibility bind permission.
        installApp("com.example.reader", "Reader")
        shadowOf(context.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = "com.example.reader"; name = "Reader"; permission = "android.permission.BIND_ACCESSIBILITY_SERVICE" })
        val findings = PrivacyProtectionRepository.createDefault(context).runAssessment().findings
        assertEquals(listOf("RULE-PRIV-001"), findings.filter { it.packageName == "com.example.reader" }.map { it.ruleId })
    }

    @Test
    fun jsonReportTimeIsUtcInAnyZone() = runBlocking {
        val zone = TimeZone.getDefault()
        // A default zone far from UTC makes any local-time formatting show up as a mismatch.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val repo = PrivacyProtectionRepository.createDefault(context)
            // Instant.toString prints UTC with a Z, and truncating to seconds matches the report's
            // precision.
            val at = Instant.ofEpochMilli(repo.runAssessment().completedAtEpochMs).truncatedTo(ChronoUnit.SECONDS)
            assertEquals(at.toString(), JSONObject(repo.exportReportAsJson()!!).getString("generated_at"))
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun ungrantedPermissionsLowerOrDropFindings() = runBlocking {
        installApp("com.example.overlay", "Overlay", mapOf("android.permission.SYSTEM_ALERT_WINDOW" to false))
        installApp("com.example.bgloc", "BgLoc", mapOf("android.permission.ACCESS_BACKGROUND_LOCATION" to false))
        installApp("com.example.camonly", "CamOnly", mapOf(
            "android.permission.CAMERA" to true, "android.permission.RECORD_AUDIO" to false))
        installApp("com.example.sms", "SmsDeclared", mapOf("android.permission.READ_SMS" to false))
        // A flags array shorter than the permissions leaves the rest not granted.
        installApp("com.example.short", "Short", mapOf("android.permission.READ_SMS" to true))
        // Emptying the flags after install leaves every requested permission of this app without a
        // granted flag.
        shadowOf(context.packageManager).getInternalMutablePackageInfo("com.example.short").requestedPermissionsFlags = IntArray(0)

        val byApp = PrivacyProtectionRepository.createDefault(context).runAssessment().findings.groupBy { it.packageName }
        assertEquals(listOf(PrivacySeverity.MEDIUM), byApp["com.example.overlay"]?.map { it.severity })
        assertEquals(listOf(PrivacySeverity.MEDIUM), byApp["com.example.bgloc"]?.map { it.severity })
        assertNull(byApp["com.example.camonly"])
        assertNull(byApp["com.example.sms"])
        assertNull(byApp["com.example.short"])
    }

    @Test
    fun breachCheckNeedsConsentThenAnswersAndConsentPersists() = runBlocking {
        val repo = PrivacyProtectionRepository.createDefault(context)
        // Without consent the check stops before any lookup.
        assertEquals(BreachCheckStatus.CONSENT_REQUIRED, repo.checkEmailBreaches("test@example.com").status)

        repo.setIdentityBreachConsent(true)
        // Trimmed and lowercased before hashing, so this is test@example.com.
        val hit = repo.checkEmailBreaches("  Test@Example.COM ")
        assertEquals(BreachCheckStatus.BREACHES_FOUND, hit.status)
        // This is the test's expected hash prefix for this address; the provider gets only the
        // prefix, not the address.
        assertEquals("56715", hit.queriedHashPrefix)
        assertEquals(2, hit.incidentCount)
        assertTrue(hit.recommendedActions.isNotEmpty())
        // The state holds the latest result, and isChecking is back to false once the call
        // returns.
        assertEquals(hit, repo.state.value.breachResult)
        assertFalse(repo.state.value.isChecking)

        val clean = repo.checkEmailBreaches("someone@lormeno.org")
        assertEquals(BreachCheckStatus.NO_MATCH_FOUND, clean.status)
        assertFalse(clean.isBreached)
        // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.checkEmailBreaches("not-an-address") } }
        // The bad address leaves the last good result in the state.
        assertEquals(clean, repo.state.value.breachResult)

        // A fresh repository reads the consent back from SharedPreferences.
        val reopened = PrivacyProtectionRepository.createDefault(context)
        assertTrue(reopened.state.value.preferences.identityBreachConsentGranted)
        assertEquals(BreachCheckStatus.BREACHES_FOUND, reopened.checkEmailBreaches("test@example.com").status)
        // Withdrawing consent gates the next check again, even with a stored result.
        reopened.setIdentityBreachConsent(false)
        assertEquals(BreachCheckStatus.CONSENT_REQUIRED, reopened.checkEmailBreaches("test@example.com").status)
    }

    @Test
    fun providerTableReportsUnavailableAndUnconfiguredInTheDisclaimer() = runBlocking {
        // The provider is used directly, outside any repository and with no consent gate.
        val provider = KAnonymityBreachCheckProvider()
        val down = provider.checkEmailPrefix("ffffF", "")
        // The prefix comes back uppercased: "ffffF" becomes "FFFFF".
        assertEquals("FFFFF", down.queriedHashPrefix)
        assertEquals(BreachCheckStatus.CHECK_UNAVAILABLE, down.status)
        assertTrue(down.disclaimer.contains("unreachable"))
        val unset = provider.checkEmailPrefix("00000", "")
        // Per these expectations each prefix picks its own status, and the disclaimer wording
        // tells the two cases apart.
        assertEquals(BreachCheckStatus.NOT_CONFIGURED, unset.status)
        assertTrue(unset.disclaimer.contains("No authorized"))
    }

    @Test
    fun reportsCarryTheLatestAuditUntilHistoryIsCleared() = runBlocking {
        val repo = PrivacyProtectionRepository.createDefault(context)
        // With no audit run yet both exports return null rather than an empty report.
        assertNull(repo.exportReportAsJson())
        assertNull(repo.exportReportAsText())

        val summary = repo.runAssessment()
        val json = JSONObject(repo.exportReportAsJson()!!)
        val findings = json.getJSONArray("findings")
        assertEquals(summary.findings.size, findings.length())
        // The metrics count and the findings array length both match the audit summary.
        assertEquals(summary.findings.size, json.getJSONObject("metrics").getInt("total_findings"))
        // The quoted label survives JSON escaping.
        assertEquals("Spy \"Pro\"", findings.getJSONObject(0).getString("app_name"))
        val text = repo.exportReportAsText()!!
        summary.findings.forEach { assertTrue(text.contains(it.title)) }
        // The text report names each app as its label followed by the package in parentheses.
        assertTrue(text.contains("App: Tracker (com.example.tracker)"))

        // Clearing history drops the stored audit, so both exports go back to null.
        repo.clearHistory()
        assertNull(repo.exportReportAsJson())
        assertNull(repo.exportReportAsText())
        assertNull(repo.findingRepo.getLatestAssessment())
    }

    @Test
    fun settingsShortcutsStartTheMatchingIntents() {
        val repo = PrivacyProtectionRepository.createDefault(context)
        val app = shadowOf(context)

        assertTrue(repo.openAppDetailsSettings("com.example.spy"))
        val details = app.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The details screen is addressed by a package: URI built from the package name.
        assertEquals(Uri.fromParts("package", "com.example.spy", null), details.data)
        assertTrue(details.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(repo.openPrivacyDashboard())
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun settingsFallBackToMainSettingsAndReportFailure() {
        val repo = PrivacyProtectionRepository.createDefault(context)
        val app = shadowOf(context)
        // Only the main Settings screen resolves; every other launch throws ActivityNotFoundException.
        app.checkActivities(true)
        val settings = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)

        // The privacy screen does not resolve, so the call falls back to main Settings and still
        // returns true.
        assertTrue(repo.openPrivacyDashboard())
        assertEquals(Settings.ACTION_SETTINGS, app.nextStartedActivity.action)
        // Per these checks the app details shortcut returns false and starts nothing at all.
        assertFalse(repo.openAppDetailsSettings("com.example.spy"))
        assertNull(app.nextStartedActivity)
    }
}
