/*
 * Launches MainActivity under Robolectric and drives its Compose UI by text, role and content
 * description. The tests check that each tab and each home shortcut reaches its screen and that
 * back returns to Home. They also check that the Automation screen opens from More and that Home
 * and Scan Center share one threat-intel repository. The helpers tab, back and assertOnHome keep
 * each check to a click, a marker text and a return.
 */
package com.lormeno.security

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.lormeno.security.ui.home.HomeViewModel
import com.lormeno.security.ui.scan.ScanViewModel
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The tall screen qualifier lets more of each screen lay out at once. The shortcut test still
 * scrolls to each target before clicking.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Requiring the Tab role makes this match only the bottom tab, not other text with the same
     * title, such as a screen heading.
     */
    private fun tab(title: String) =
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * This sends a system back press through the dispatcher on the UI thread, rather than tapping
     * any on-screen arrow.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Home counts as shown only when its Scan now shortcut is displayed and the Home tab is
     * selected.
     */
    private fun assertOnHome() {
        rule.onNodeWithText("Scan now").assertIsDisplayed()
        tab("Home").assertIsSelected()
    }

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        assertOnHome()
        // Each marker is text expected on that tab's screen. "Open Scan Center" appears only on a
        // protection card that can open Scan Center, so this also needs one such module.
        for ((title, marker) in listOf("Protection" to "Open Scan Center", "Privacy" to "Run Audit",
                "Tools" to "Single File / APK Inspector", "More" to "Notification & Automation")) {
            tab(title).performClick()
            rule.onNodeWithText(marker).assertExists()
            tab(title).assertIsSelected()
            back()
            assertOnHome()
        }
    }

    @Test
    fun homeShortcutsReachTheirScreens() {
        // "Quick Scan" is one of Scan Center's scan types, so it marks arrival there from the Scan
        // now shortcut.
        for ((shortcut, marker) in listOf("Scan now" to "Quick Scan", "Modules and what each one checks" to "Open Scan Center",
                "Permission audit and breach check" to "Run Audit", "Inspectors, reports and diagnostics" to "Single File / APK Inspector",
                "Account, licence and settings" to "Notification & Automation")) {
            // Shortcuts lower on Home may be off screen, so each one is scrolled into view before
            // it is clicked.
            rule.onNodeWithText(shortcut).performScrollTo().performClick()
            rule.onNodeWithText(marker).assertExists()
            back()
            assertOnHome()
        }
    }

    @Test
    fun automationOpensFromMoreAndItsBackArrowReturns() {
        tab("More").performClick()
        rule.onNodeWithText("Notification & Automation").performClick()
        rule.onNodeWithText("Scheduled").assertIsDisplayed()
        // The Back description matches the Automation screen's arrow, which should return to More
        // with its tab still selected.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Notification & Automation").assertIsDisplayed()
        tab("More").assertIsSelected()
    }

    @Test
    fun homeAndScanCenterShareOneRepository() {
        // Scan Center is opened first so that the app has created its view model before the
        // provider lookup below.
        rule.onNodeWithText("Scan now").performClick()
        val models = ViewModelProvider(rule.activity)
        val home = models[HomeViewModel::class.java]
        // HomeViewModel's field is read by reflection, whereas ScanViewModel exposes
        // threatIntelRepo directly. assertSame requires the very same instance, not merely equal
        // ones.
        val homeRepo = HomeViewModel::class.java.getDeclaredField("threatIntelRepo").apply { isAccessible = true }.get(home)
        assertSame(homeRepo, models[ScanViewModel::class.java].threatIntelRepo)
    }
}
