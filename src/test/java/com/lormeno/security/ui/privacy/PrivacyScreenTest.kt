/*
 * Runs the Privacy tab under Robolectric, with a view model built from
 * PrivacyProtectionRepository.createDefault over six installed packages. showScreen installs them
 * before every test; each map gives the declared permissions and whether each is granted, and one
 * package is a system app. Most tests first call runAudit, which clicks Run Audit and waits for
 * the findings header to show 5. The tests then dismiss a finding, follow the settings intents,
 * run breach checks, export or clear. Counts are matched as a label and a number on one node, and
 * far items are reached by scrolling the screen's single scrollable node.
 */
package com.lormeno.security.ui.privacy

import android.app.Application
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lormeno.security.installApp
import com.lormeno.security.privacy.PrivacyProtectionRepository
import com.lormeno.security.ui.theme.LormeNoTheme
import com.lormeno.security.ui.withComposeHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Privacy tab over PrivacyViewModel built as LormeNoNavHost builds it; a tall screen keeps every section composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h5000dp")
class PrivacyScreenTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    val rule = createComposeRule()

    @get:Rule
    val chain: RuleChain = withComposeHost(rule)
    private lateinit var viewModel: PrivacyViewModel


    @Before
    fun showScreen() {
        // Spy's accessibility permission is declared but not granted, yet the audit's
        // accessibility row counts it as 1.
        installApp("com.example.spy", "Spy", mapOf(
            "android.permission.BIND_ACCESSIBILITY_SERVICE" to false, "android.permission.SYSTEM_ALERT_WINDOW" to true))
        // Tracker's granted background location, together with Maps' fine location, makes the
        // location row's 2.
        installApp("com.example.tracker", "Tracker", mapOf("android.permission.ACCESS_BACKGROUND_LOCATION" to true))
        // The overlay row counts declared overlays too; camera and location rows count only granted ones.
        installApp("com.example.meet", "Meet", mapOf("android.permission.CAMERA" to true,
            "android.permission.RECORD_AUDIO" to true, "android.permission.SYSTEM_ALERT_WINDOW" to false))
        // Maps' camera is declared but not granted, so the recording-sensor row counts only Meet:
        // 1.
        installApp("com.example.maps", "Maps", mapOf(
            "android.permission.ACCESS_FINE_LOCATION" to true, "android.permission.CAMERA" to false))
        // Notes holds only INTERNET; of the 5 audited apps, 4 are counted sensitive.
        installApp("com.example.notes", "Notes", mapOf("android.permission.INTERNET" to true))
        // Installed as a system app with READ_SMS granted; the audit leaves it out, so 5 of the 6
        // installed apps are inspected and the SMS row stays at 0.
        installApp("com.android.messaging", "Messages", mapOf("android.permission.READ_SMS" to true), system = true)
        // Kept in a field so tests can read uiState directly, as dismissingAFindingRemovesIt does.
        viewModel = PrivacyViewModel(PrivacyProtectionRepository.createDefault(context))
        rule.setContent { LormeNoTheme { PrivacyScreen(viewModel, {}) } }
    }

    /**
     * Both texts must be on the same node, such as a stat whose merged semantics hold "Findings"
     * and "5".
     */
    private fun count(label: String, value: Int): SemanticsMatcher = hasText(label) and hasText("$value")

    /**
     * Polls for up to 10 s; substring matching lets a caller wait on part of a longer line.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Brings a list item on screen; the ten recommendations push the last sections below even a tall window. */
    private fun scrollTo(matcher: SemanticsMatcher) = rule.onNode(hasScrollAction()).performScrollToNode(matcher)

    private fun runAudit() {
        rule.onNodeWithText("Run Audit").performClick()
        // The header reaching 5 is taken as the audit having finished.
        waitFor("Privacy Findings (5)")
    }

    @Test
    fun runAuditFillsCategoryCountsOverviewAndFindings() {
        // Before any audit the location row reads 0.
        rule.onNodeWithText("0 app(s) granted • Apps accessing GPS coordinates.").assertExists()
        runAudit()
        rule.onNodeWithText("Audit complete: 5 apps evaluated, 5 privacy findings.").assertExists()
        rule.onNode(count("Apps inspected", 5)).assertExists()
        rule.onNode(count("Sensitive apps", 4)).assertExists()
        rule.onNode(count("Findings", 5)).assertExists()
        rule.onNodeWithText("1 app(s) granted • Apps with UI automation and keystroke visibility.").assertExists()
        rule.onNodeWithText("2 app(s) granted • Apps capable of displaying floating windows.").assertExists()
        rule.onNodeWithText("2 app(s) granted • Apps accessing GPS coordinates.").assertExists()
        rule.onNodeWithText("1 app(s) granted • Apps with hardware recording sensor access.").assertExists()
        // The system SMS app is left out of the audit.
        rule.onNodeWithText("0 app(s) granted • Apps with text message interception capability.").assertExists()
        // Exactly one node may carry the [CRITICAL] tag, since onNodeWithText fails on several
        // matches.
        rule.onNodeWithText("[CRITICAL] ", substring = true).assertExists()
        rule.onNodeWithText("— Tracker", substring = true).assertExists()
        rule.onNodeWithText("COMPLETED WITH LIMITATIONS").assertExists()
    }

    @Test
    fun dismissingAFindingRemovesIt() {
        runAudit()
        // The first finding is read from the view model state; the first Dismiss on screen is
        // expected to be its button.
        val first = viewModel.uiState.value.findings.first()
        rule.onNodeWithText("${first.title} — ${first.appName}").assertExists()
        rule.onAllNodesWithText("Dismiss")[0].performClick()
        rule.onNodeWithText("Privacy Findings (4)").assertExists()
        rule.onNodeWithText("${first.title} — ${first.appName}").assertDoesNotExist()
        rule.onNode(count("Findings", 4)).assertExists()
        // Auditing again keeps it dismissed.
        rule.onNodeWithText("Run Audit").performClick()
        // Re-running still evaluates 5 apps but reports 4 findings, so the dismissal outlives a
        // new audit.
        waitFor("Audit complete: 5 apps evaluated, 4 privacy findings.")
        rule.onNodeWithText("${first.title} — ${first.appName}").assertDoesNotExist()
    }

    @Test
    fun findingSettingsAndDashboardStartTheirIntents() {
        runAudit()
        // Robolectric's shadow of the application records the activities started through it, in
        // order.
        val app = shadowOf(context)
        // Findings are sorted by severity, so the first is the accessibility finding on Spy.
        rule.onAllNodesWithText("App Settings")[0].performClick()
        // nextStartedActivity takes the oldest recorded start, so each call here sees the next
        // intent.
        val details = app.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The details intent carries the app as a package: URI, here Spy's.
        assertEquals(Uri.fromParts("package", "com.example.spy", null), details.data)

        rule.onNodeWithText("Privacy Dashboard").performClick()
        assertEquals(Settings.ACTION_PRIVACY_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun breachCheckAsksConsentFirstThenShowsBreachesOrNoMatch() {
        // The address field is found as the one node that accepts text input.
        val field = rule.onNode(hasSetTextAction())
        val check = rule.onNodeWithText("Check for Breaches")
        field.performTextInput("not-an-address")
        // Text that isn't an address leaves the button disabled.
        check.assertIsNotEnabled()
        field.performTextReplacement("test@example.com")
        // The first check opens the consent dialog instead of looking anything up.
        check.assertIsEnabled().performClick()

        // Declining closes the dialog without a lookup.
        rule.onNodeWithText("Not Now").performClick()
        rule.onNodeWithText("Allow identity breach checks?").assertDoesNotExist()
        rule.onNodeWithText("Consent Required").assertDoesNotExist()

        check.performClick()
        rule.onNodeWithText("Allow & Check").performClick()
        // A lookup runs only after consent, and its result arrives asynchronously, hence the wait.
        waitFor("Compromised in 2 Data Incident(s)")
        rule.onNodeWithText("ExampleCorp Consumer Leak", substring = true).assertExists()
        rule.onNodeWithText("→ Change your password immediately on the affected services.").assertExists()
        rule.onNodeWithText("Opted in: SHA-1 prefixing enabled for breach queries.").assertExists()

        // With consent given, another address is looked up at once.
        field.performTextReplacement("someone@lormeno.org")
        // Consent is already given, so this click goes straight to the lookup with no dialog.
        check.performClick()
        waitFor("No Known Breaches Detected")
        // A result with no breaches shows no recommended actions.
        rule.onNodeWithText("Recommended Actions:").assertDoesNotExist()
    }

    @Test
    fun exportShowsTheReportOnlyAfterAnAudit() {
        rule.onNodeWithText("Export Report").performClick()
        // Before an audit, Export Report opens no report.
        rule.onNodeWithText("Privacy Report").assertDoesNotExist()

        runAudit()
        // After an audit, Export Report sits below the recommendations, so it is scrolled into
        // view before the click.
        scrollTo(hasText("Export Report"))
        rule.onNodeWithText("Export Report").performClick()
        rule.onNodeWithText("Privacy Report").assertExists()
        rule.onNodeWithText("App: Tracker (com.example.tracker)", substring = true).assertExists()
        rule.onNodeWithText("Done").performClick()
        rule.onNodeWithText("Privacy Report").assertDoesNotExist()
    }

    @Test
    fun clearHistoryEmptiesFindingsAndCounts() {
        runAudit()
        scrollTo(hasText("Clear History"))
        rule.onNodeWithText("Clear History").performClick()
        // The exact-text match hits only the confirm button and not "Clear History".
        rule.onNodeWithText("Clear").performClick()
        // Back at the top, where the findings header would be composed if any finding were left.
        scrollTo(hasText("Run Audit"))
        rule.onNodeWithText("Privacy Findings", substring = true).assertDoesNotExist()
        rule.onNode(count("Apps inspected", 0)).assertExists()
        rule.onNode(count("Findings", 0)).assertExists()
        // After an audit the screen showed COMPLETED WITH LIMITATIONS; after clearing, a NOT
        // CHECKED label must be present.
        rule.onNodeWithText("NOT CHECKED").assertExists()
        // After clearing there is no report to export.
        scrollTo(hasText("Export Report"))
        rule.onNodeWithText("Export Report").performClick()
        rule.onNodeWithText("Privacy Report").assertDoesNotExist()
    }
}
