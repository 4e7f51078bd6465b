/*
 * Clicks through Scan Center over a real ScanViewModel under Robolectric, on an activity-backed
 * compose rule so the screen can launch the document picker and receive its result. Packages come
 * from installApp, picked files are served through the shadow content resolver, and the update
 * tests load new definitions from a ThreatFeedStubProcess. Two tests hold a scan on a
 * CountDownLatch, once in the package listing and once in a file read, then cancel it and release
 * the latch, so a late-returning scan must not replace the screen's result. show() defaults to a
 * view model with a repository of its own.
 */
package com.lormeno.security.ui.scan

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lormeno.security.engine.intel.DefaultThreatFeedApi
import com.lormeno.security.engine.intel.ThreatDatabaseVersionStore
import com.lormeno.security.engine.intel.ThreatFeedHealthMonitor
import com.lormeno.security.engine.intel.ThreatFeedParser
import com.lormeno.security.engine.intel.ThreatFeedStubProcess
import com.lormeno.security.engine.intel.ThreatFeedUpdateManager
import com.lormeno.security.engine.intel.ThreatIndicatorStore
import com.lormeno.security.engine.intel.ThreatIntelligenceRepository
import com.lormeno.security.engine.intel.ThreatUpdateHistoryRepository
import com.lormeno.security.installApp
import com.lormeno.security.privacy.AndroidPackagePrivacyProvider
import com.lormeno.security.privacy.InstalledAppPrivacyInfo
import com.lormeno.security.privacy.PackagePrivacyProvider
import com.lormeno.security.ui.theme.LormeNoTheme
import com.lormeno.security.ui.withComposeHost
import java.io.FilterInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor

/** Scan Center's jobs, clicked through ScanScreen over the real ScanViewModel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ScanScreenTest {
    /**
     * An activity is needed so shadowOf(rule.activity) can capture the picker intent and feed a
     * result back.
     */
    val rule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = withComposeHost(rule)

    /**
     * Computed on each access, so rule.activity is read only while a test runs, and each call
     * builds a new provider.
     */
    private val provider get() = AndroidPackagePrivacyProvider(rule.activity.applicationContext)

    /**
     * Shows Scan Center over createDefault's parts, but with a repository of its own: the process-wide
     * one keeps the base URL of its first caller, which the feed tests set.
     */
    private fun show(viewModel: ScanViewModel = ScanViewModel(ThreatIntelligenceRepository.createDefault(), packageProvider = provider)) {
        // The trailing lambda passed to ScanScreen does nothing here.
        rule.setContent { LormeNoTheme { ScanScreen(viewModel) {} } }
    }


    /**
     * Polls for up to 10 s for an exact-text match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fails unless exactly one node has this text.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Picks a document through the platform picker: the started OPEN_DOCUMENT intent is answered with its URI. */
    private fun pickFile(name: String, bytes: ByteArray, stream: InputStream = bytes.inputStream(), complete: Boolean = true) {
        // The URI ends in the byte count, so picks of different sizes get different URIs, e.g.
        // "meeting notes\n" is 14 bytes and lands at document/14 while "held back" lands at
        // document/9.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/${bytes.size}")
        val resolver = shadowOf(rule.activity.contentResolver)
        // The scan reads this stream: the bytes themselves by default, or a caller's stream that
        // can hold the read back.
        resolver.registerInputStream(uri, stream)
        // The cursor answers the OpenableColumns query with the display name and size the result
        // screen shows.
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf(name, bytes.size.toLong())))
        })
        click("Scan a File")
        // Lets the click's startActivityForResult happen before the shadow is asked for it.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the started request, whose intent is used to route
        // the result back.
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // With complete false the caller keeps control while the scan is still running.
        if (complete) waitForText("Scan complete")
    }

    @Test
    fun `Quick Scan finds the seeded malware and the overlay app, Full Device Scan the system app too`() {
        installApp("com.adobe.flashplayer.installer.malicious", "Flash Installer")
        // Both permissions are declared but not granted, yet the app is reported as High Risk.
        installApp("com.example.keyboard", "Overlay Keyboard", listOf(ACCESSIBILITY, OVERLAY).associateWith { false })
        // As a system app it is skipped by Quick Scan and found only by Full Device Scan, raising
        // the count from 2 to 3.
        installApp("com.vendor.assist", "Vendor Assist", listOf(ACCESSIBILITY, "android.permission.READ_SMS").associateWith { false }, system = true)
        show()

        click("Start Scan")
        waitForText("Scan complete")
        rule.onNodeWithText("Confirmed Malicious").assertExists()
        rule.onNodeWithText("2 findings recorded").assertExists()
        rule.onNodeWithText("Flash Installer").assertExists()
        rule.onNodeWithText("Confirmed Malicious · Critical Threat").assertExists()
        rule.onNodeWithText("Overlay Keyboard").assertExists()
        rule.onNodeWithText("High Risk · High Risk").assertExists()
        rule.onNodeWithText("Revoke accessibility service permissions for this app in Settings.").assertExists()
        rule.onNodeWithText("Vendor Assist").assertDoesNotExist()

        // Clicking the result returns to the mode selection, where Full Device Scan can be chosen.
        click("Scan complete")
        click("Full Device Scan")
        click("Start Scan")
        waitForText("Scan complete")
        rule.onNodeWithText("3 findings recorded").assertExists()
        rule.onNodeWithText("Vendor Assist").assertExists()
    }

    @Test
    fun `a clean device reports no known threat`() {
        // An app holding only INTERNET gives 0 findings.
        installApp("com.example.notes", "Notes", listOf("android.permission.INTERNET").associateWith { false })
        show()
        click("Start Scan")
        waitForText("Scan complete")
        rule.onNodeWithText("No Known Threat Detected").assertExists()
        rule.onNodeWithText("0 findings recorded").assertExists()
    }

    /** The app's provider, holding its package listing until released so that cancel lands mid-scan. */
    private class HeldProvider(private val real: PackagePrivacyProvider) : PackagePrivacyProvider {
        /**
         * Counted down by the test once the scan has been cancelled.
         */
        val release = CountDownLatch(1)
        /**
         * Volatile because it is written on the scan's thread and polled from the test thread.
         */
        @Volatile var listed = false

        override fun getInstalledApplications(includeSystemApps: Boolean): List<InstalledAppPrivacyInfo> {
            // Blocks for at most 10 s; await then returns and the listing goes on, so a latch
            // never released cannot hang the test.
            release.await(10, TimeUnit.SECONDS)
            return real.getInstalledApplications(includeSystemApps).also { listed = true }
        }
    }

    @Test
    fun `cancel returns to selection and records no summary`() {
        installApp("com.adobe.flashplayer.installer.malicious", "Flash Installer")
        val held = HeldProvider(provider)
        show(ScanViewModel(ThreatIntelligenceRepository.createDefault(), packageProvider = held))

        click("Start Scan")
        waitForText("Cancel")
        click("Cancel")
        waitForText("Start Scan")
        // The listing comes back after the cancel; the scan must stop there.
        held.release.countDown()
        // listed turning true means the real listing has gone back into the cancelled scan.
        rule.waitUntil(10_000) { held.listed }
        // The pause and idle give that scan time to post a result if it were going to.
        Thread.sleep(100)
        rule.waitForIdle()
        rule.onNodeWithText("Scan complete").assertDoesNotExist()
        click("Scan History")
        // History stays empty, so the cancelled scan saved no summary.
        rule.onNodeWithText("No scans yet.").assertExists()
    }

    @Test
    fun `a picked EICAR file is malicious with its digest, a plain file clean, and history lists both`() {
        show()
        pickFile("eicar.com", EICAR.toByteArray())
        rule.onNodeWithText("Confirmed Malicious").assertExists()
        rule.onNodeWithText("eicar.com").assertExists()
        // The screen shows the SHA-256 of the scanned bytes.
        rule.onNodeWithText(EICAR_SHA256).assertExists()
        click("Scan complete")

        val plain = "meeting notes\n".toByteArray()
        pickFile("notes.txt", plain)
        rule.onNodeWithText("No Known Threat Detected").assertExists()
        // The expected digest is lowercase hex, two digits per byte; %02x on a negative Byte gives
        // its unsigned value, so -1 becomes "ff".
        rule.onNodeWithText(MessageDigest.getInstance("SHA-256").digest(plain).joinToString("") { "%02x".format(it) }).assertExists()
        click("Scan complete")

        click("Scan History")
        // Both file scans appear in history under this label.
        rule.onAllNodesWithText("Custom File / APK Scan", substring = true).assertCountEquals(2)
        // onNodeWithText fails on several matches, so each verdict must appear only once in
        // history.
        rule.onNodeWithText("Confirmed Malicious").assertExists()
        rule.onNodeWithText("No Known Threat Detected").assertExists()
    }

    @Test
    fun `a file scan cancelled while its read is held stops there and leaves the next scan's result`() {
        val release = CountDownLatch(1)
        // Only the array read is overridden: it returns its chunk and then waits up to 10 s for
        // the latch, which leaves the scan stuck after its first read.
        val held = object : FilterInputStream("held back".toByteArray().inputStream()) {
            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { release.await(10, TimeUnit.SECONDS) }
        }
        show()
        // complete is false because this scan stays blocked in its read.
        pickFile("held.bin", "held back".toByteArray(), held, complete = false)
        waitForText("Cancel")
        click("Cancel")
        waitForText("Start Scan")
        // The second pick has a different size and so a different URI from the held one.
        pickFile("notes.txt", "meeting notes\n".toByteArray())
        // The held read is released only after the second scan has finished, so any late result
        // from the first would replace it.
        release.countDown()
        // The pause and idle give the released scan time to post anything.
        Thread.sleep(200)
        rule.waitForIdle()
        rule.onNodeWithText("Scan complete").assertExists()
        // The screen still shows the second scan's clean verdict.
        rule.onNodeWithText("No Known Threat Detected").assertExists()
    }

    /** createDefault's graph, with the verifier trusting the stub's key. */
    private fun stubRepository(stub: ThreatFeedStubProcess): ThreatIntelligenceRepository {
        // Starts from version 1045 with a null context, and the indicator store opens at that
        // active version.
        val versionStore = ThreatDatabaseVersionStore(context = null, initVersion = 1_045L)
        val indicators = ThreatIndicatorStore(versionStore.getActiveVersion())
        val history = ThreatUpdateHistoryRepository()
        val health = ThreatFeedHealthMonitor()
        // The manager fetches from the stub's base URL and checks signatures with a verifier that
        // trusts the stub's key.
        val manager = ThreatFeedUpdateManager(DefaultThreatFeedApi(stub.baseUrl), stub.trustingVerifier(), ThreatFeedParser(), indicators, versionStore, history, health)
        return ThreatIntelligenceRepository(versionStore, indicators, manager, history, health)
    }

    @Test
    fun `checking for updates against the feed stub ends in the repository's status, and scans use the new definitions`() {
        // The stub is closed by use when the block ends.
        ThreatFeedStubProcess("feed-1046.json").use { stub ->
            val repo = stubRepository(stub)
            show(ScanViewModel(repo, packageProvider = provider))
            // Before any update the screen shows v1045.
            rule.onNodeWithText("v1045").assertExists()

            click("Check for Updates")
            // The version label changing to v1046 shows the update was applied.
            waitForText("v1046")
            rule.waitForIdle()
            // The expected texts are read from the repository state rather than hard-coded.
            rule.onNodeWithText(repo.state.value.status.displayTitle).assertExists()
            rule.onNodeWithText("${repo.state.value.indicatorCount}").assertExists()

            // These bytes are expected to be flagged by the updated definitions.
            pickFile("sample.bin", "stub-threat-1046".toByteArray())
            rule.onNodeWithText("Confirmed Malicious").assertExists()
        }
    }

    @Test
    fun `the device scan finds an installed app signed by a certificate the feed lists`() {
        installApp("com.example.wallpapers", "Wallpapers")
        // The installed package is re-read so its signatures can be replaced and then installed
        // again.
        val info = rule.activity.packageManager.getPackageInfo("com.example.wallpapers", 0)
        // feed-1046.json lists this certificate's SHA-256 as Cert.Android.StubSigner.A.
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature("stub-signing-cert-1046".toByteArray()))
        shadowOf(rule.activity.packageManager).installPackage(info)
        ThreatFeedStubProcess("feed-1046.json").use { stub ->
            val repo = stubRepository(stub)
            // The update is run before show(), so the scan starts with the v1046 definitions
            // already loaded.
            runBlocking { repo.checkForUpdates() }
            show(ScanViewModel(repo, packageProvider = provider))
            click("Start Scan")
            waitForText("Scan complete")
            rule.onNodeWithText("Confirmed Malicious").assertExists()
            rule.onNodeWithText("Wallpapers").assertExists()
            // The finding names the certificate entry it matched.
            rule.onNodeWithText("Cert.Android.StubSigner.A", substring = true).assertExists()
        }
    }

    companion object {
        const val ACCESSIBILITY = "android.permission.BIND_ACCESSIBILITY_SERVICE"
        const val OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW"
        /**
         * The standard EICAR anti-malware test string; in this literal \\ stands for one backslash
         * and \$ for a dollar sign.
         */
        const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"
        /**
         * The digest the file scan is expected to show for the EICAR bytes.
         */
        const val EICAR_SHA256 = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"
    }
}
