/*
 * Tests the Protection, Tools and More screens, each over its own view model and with a counting
 * callback in place of navigation. Each test checks that every title the view model lists is
 * shown. It then clicks a few rows and checks that only the intended ones reach the callback.
 * Clicks on planned or unrelated rows must leave the count unchanged.
 */
package com.lormeno.security.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lormeno.security.ui.more.MoreScreen
import com.lormeno.security.ui.more.MoreViewModel
import com.lormeno.security.ui.protection.ProtectionScreen
import com.lormeno.security.ui.protection.ProtectionViewModel
import com.lormeno.security.ui.theme.LormeNoTheme
import com.lormeno.security.ui.tools.ToolsScreen
import com.lormeno.security.ui.tools.ToolsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Protection, Tools and More over their own view models, as the nav host hands them over. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp-xhdpi")
class MainScreensTest {
    /**
     * Wrapped below by withComposeHost, which registers the activity that hosts the compose
     * content.
     */
    val rule = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(rule)

    /**
     * JUnit builds a new instance per test, so this starts at 0 in each test.
     */
    private var scanCenterOpened = 0

    @Test
    fun protectionListsItsModulesAndOnlyAnAvailableScanningEntryOpensScanCenter() {
        val viewModel = ProtectionViewModel()
        rule.setContent { LormeNoTheme { ProtectionScreen(viewModel, { scanCenterOpened++ }) } }
        // Titles are read from the view model, so the check follows whatever items it lists.
        viewModel.uiState.value.items.forEach { rule.onNodeWithText(it.title).performScrollTo().assertIsDisplayed() }

        // APK & File Scanning is a scanning entry but still planned: no way on.
        rule.onNodeWithText("APK & File Scanning").performClick()
        // Not a scanning entry, so it must not open Scan Center either.
        rule.onNodeWithText("Threat Intelligence Updates").performClick()
        assertEquals(0, scanCenterOpened)
        rule.onNodeWithText("Installed App Risk Analysis").performClick()
        // The one available scanning entry in this list raises the count to 1.
        assertEquals(1, scanCenterOpened)
    }

    @Test
    fun toolsListsItsToolsAndTheFileInspectorOpensScanCenter() {
        val viewModel = ToolsViewModel()
        rule.setContent { LormeNoTheme { ToolsScreen(viewModel, { scanCenterOpened++ }) } }
        // Each tool is scrolled into view before the check, since the list may extend past the
        // screen.
        viewModel.uiState.value.tools.forEach { rule.onNodeWithText(it.title).performScrollTo().assertIsDisplayed() }

        rule.onNodeWithText("Automated Scan Scheduler").performClick()
        // The scheduler row has no Scan Center callback, so the count stays 0.
        assertEquals(0, scanCenterOpened)
        rule.onNodeWithText("Single File / APK Inspector").performClick()
        assertEquals(1, scanCenterOpened)
    }

    @Test
    fun moreShowsTheLicenceAndTheAutomationRowCallsBack() {
        var automationOpened = 0
        // The view model is built inline, since this test only reads the screen.
        rule.setContent { LormeNoTheme { MoreScreen(MoreViewModel(), { automationOpened++ }) } }
        rule.onNodeWithText("LormeNo Multi-Device Pro").assertIsDisplayed()
        // The licence card's device summary text is checked exactly as shown.
        rule.onNodeWithText("5 of 5 active").assertIsDisplayed()
        rule.onNodeWithText("2 Laptops, 2 Tablets, 1 Mobile").assertIsDisplayed()
        rule.onNodeWithText("October 25, 2027").assertIsDisplayed()

        rule.onNodeWithText("Scan Settings").performScrollTo().performClick()
        // Only the automation row is wired to the callback; Scan Settings leaves it alone.
        assertEquals(0, automationOpened)
        rule.onNodeWithText("Notification & Automation").performScrollTo().performClick()
        assertEquals(1, automationOpened)
    }
}
