package com.lormeno.security

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lormeno.security.engine.intel.ThreatFeedStatus
import com.lormeno.security.engine.intel.ThreatFeedStubProcess
import com.lormeno.security.ui.scan.ScanViewModel
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host here (README: `mvn -B test -Dtest=AppStart`), not a test: runs the
 * threat-feed stub, points the app's servers at it, launches MainActivity under Robolectric and saves
 * a screenshot of each top-level screen, Scan Center and Automation under target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    companion object {
        private val feed = ThreatFeedStubProcess("feed-1046.json").also { System.setProperty("lormeno.server.url", it.baseUrl) }

        @JvmStatic @AfterClass
        fun stopStub() = feed.close()
    }

    // The states before the check has answered: the initial UP_TO_DATE and the in-progress ones.
    private val unanswered = setOf(ThreatFeedStatus.UP_TO_DATE, ThreatFeedStatus.CHECKING, ThreatFeedStatus.DOWNLOADING,
        ThreatFeedStatus.VERIFYING, ThreatFeedStatus.APPLYING)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun screenshot(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val file = File("target/screenshots/$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppStart: saved ${file.path}")
    }

    private fun tab(title: String) =
        rule.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    @Test
    fun start() {
        screenshot("home")
        for (title in listOf("Protection", "Privacy", "Tools", "More")) {
            tab(title)
            screenshot(title.lowercase())
        }
        rule.onNodeWithText("Notification & Automation").performClick()
        screenshot("automation")
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Home")
        rule.onNodeWithText("Scan now").performClick()
        rule.onNodeWithText("Check for Updates").performClick()
        // The app's verifier trusts only its pinned key, so the stub's manifest ends in a rejection.
        val repo = ViewModelProvider(rule.activity)[ScanViewModel::class.java].threatIntelRepo
        val deadline = System.currentTimeMillis() + 10_000
        while (repo.state.value.status in unanswered && System.currentTimeMillis() < deadline) Thread.sleep(50)
        screenshot("scan_center")
    }
}
