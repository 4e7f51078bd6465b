/*
 * Tests the Home dashboard over a HomeViewModel whose feed repository comes from createDefault,
 * with a version optionally committed as applied a given number of days ago. The feed's age picks
 * the headline status: fresh shows Protected, 10 days old Action Needed, never applied Unable to
 * Verify. Each shortcut passes its own callback, which adds a label to a shared list, so the order
 * of clicks can be checked.
 */
package com.lormeno.security.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lormeno.security.engine.intel.ThreatIntelligenceRepository
import com.lormeno.security.ui.home.HomeScreen
import com.lormeno.security.ui.home.HomeViewModel
import com.lormeno.security.ui.theme.LormeNoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The dashboard over a HomeViewModel handed a feed repository whose definitions were applied at a given time. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class HomeScreenTest {
    /**
     * Not annotated itself: withComposeHost wraps it so the host activity is registered before the
     * compose rule starts.
     */
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(rule)

    /**
     * A new test class instance per test keeps this list empty at the start of each test.
     */
    private val opened = mutableListOf<String>()

    /** Shows Home over a repository whose feed was published [ageDays] ago (null: never applied). */
    private fun showHome(ageDays: Long?) {
        val repo = ThreatIntelligenceRepository.createDefault()
        if (ageDays != null) {
            // Only the commit time is set back, so the age seen by Home is exactly ageDays.
            repo.versionStore.commitVersion(1_046L, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays), "00")
        }
        val viewModel = HomeViewModel(repo)
        rule.setContent {
            LormeNoTheme {
                // The five callbacks are positional; each adds a different label, so swapping two
                // of them changes the recorded order.
                HomeScreen(viewModel, { opened += "scan" }, { opened += "protection" }, { opened += "privacy" }, { opened += "tools" }, { opened += "more" })
            }
        }
    }

    @Test
    fun freshFeedShowsProtectedWithTheCardsAndEachShortcutCallsItsOwnCallback() {
        // Age 0 puts the feed well inside the fresh range.
        showHome(ageDays = 0)
        rule.onNodeWithText("Protected").assertIsDisplayed()
        rule.onNodeWithText("Not scanned yet").assertIsDisplayed()
        rule.onNodeWithText("v1045 (Latest)").assertIsDisplayed()
        rule.onNodeWithText("App Risk Shield").performScrollTo().assertIsDisplayed()
        // The tall screen set in @Config still needs scrolling to reach the lower cards.
        rule.onNodeWithText("Threat Definitions Synchronized").performScrollTo().assertIsDisplayed()

        rule.onNodeWithText("Scan now").performClick()
        listOf("Protection", "Privacy", "Tools", "More").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        // Each click must add only its own label, and in the order clicked.
        assertEquals(listOf("scan", "protection", "privacy", "tools", "more"), opened)
    }

    @Test
    fun weekOldFeedNeedsAction() {
        // 10 days is past fresh, matching the stale case in the feed health test.
        showHome(ageDays = 10)
        rule.onNodeWithText("Action Needed").assertIsDisplayed()
    }

    @Test
    fun neverAppliedFeedCannotBeVerified() {
        // Without a commit there is no age, so the status cannot be verified.
        showHome(ageDays = null)
        rule.onNodeWithText("Unable to Verify").assertIsDisplayed()
    }
}
