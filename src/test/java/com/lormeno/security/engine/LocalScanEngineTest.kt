/*
 * Unit tests for the local scan engine, the APK inspector and two analysis rules, using inputs
 * built in memory. The zip helper writes an archive from name and body pairs, apk wraps it as a
 * plain-text manifest with permissions plus a dex stub, and scan feeds bytes to scanStream with
 * their length as the declared size. Tests check verdicts, the SHA-256 of scanned content, which
 * checks ran or were skipped, rule hits, revocation, cancellation and streaming of a file larger
 * than an array can hold. The inspector is also given archives it has to reject.
 */
package com.lormeno.security.engine

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.apk.SafeApkInspector
import com.lormeno.security.engine.model.TargetType
import com.lormeno.security.engine.rules.AnalysisContext
import com.lormeno.security.engine.rules.DebugSignedKeyRule
import com.lormeno.security.engine.rules.HighRiskPermissionMatrixRule
import com.lormeno.security.engine.scanner.LocalScanEngine
import com.lormeno.security.engine.threatdb.ThreatDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class LocalScanEngineTest {
    /**
     * With the dollar signs escaped, this is the literal 68-character test string, the size passed
     * as 68L below.
     */
    private val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

    /**
     * use closes the ZipOutputStream before the bytes are taken, so the archive is complete and
     * its central directory is written.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            entries.forEach { (name, body) -> z.putNextEntry(ZipEntry(name)); z.write(body.toByteArray()); z.closeEntry() }
        }
        return out.toByteArray()
    }

    /**
     * The manifest is text, not compiled XML: a package attribute followed by full permission
     * names separated by spaces.
     */
    private fun apk(vararg permissions: String) =
        zip("AndroidManifest.xml" to "package=\"com.example.bad\" " + permissions.joinToString(" ") { "android.permission.$it" },
            "classes.dex" to "dex\n035")

    private fun scan(engine: LocalScanEngine, bytes: ByteArray, name: String) =
        engine.scanStream(bytes.inputStream(), name, bytes.size.toLong())

    @Test
    fun scansFilesAndInstalledApps() {
        val engine = LocalScanEngine()

        val eicarResult = scan(engine, eicar.toByteArray(), "eicar.com")
        assertEquals(Verdict.CONFIRMED_MALICIOUS, eicarResult.verdict)
        assertEquals("275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f", eicarResult.sha256)
        assertEquals("RULE-HASH-001", eicarResult.findings.single().ruleId)

        val apkResult = scan(engine, apk("BIND_ACCESSIBILITY_SERVICE", "SYSTEM_ALERT_WINDOW"), "banker.apk")
        assertEquals(Verdict.HIGH_RISK, apkResult.verdict)
        assertTrue("APK_ARCHIVE_INSPECTION" in apkResult.checksCompleted)

        // Keeping only the first half of a valid APK makes the archive end partway through, so the
        // engine reports it as corrupt and cannot inspect it.
        val truncated = apk("INTERNET").let { it.copyOf(it.size / 2) }
        val truncatedResult = scan(engine, truncated, "broken.apk")
        assertEquals(Verdict.UNABLE_TO_INSPECT, truncatedResult.verdict)
        assertTrue(truncatedResult.errors.single().startsWith("APK structure corrupt"))

        // Text that is not an archive skips the APK check and gets a clean verdict.
        val textResult = scan(engine, "just some notes".toByteArray(), "notes.txt")
        assertEquals(Verdict.NO_KNOWN_THREAT_DETECTED, textResult.verdict)
        assertTrue("APK_ARCHIVE_INSPECTION" in textResult.checksSkipped)

        // The app is judged from its package name alone here, with empty lists and sets for the
        // other metadata. The remediation points at that package.
        val appResult = engine.scanInstalledAppMetadata(
            "com.adobe.flashplayer.installer.malicious", "Flash Player", emptyList(), emptySet())
        assertEquals(Verdict.CONFIRMED_MALICIOUS, appResult.verdict)
        assertEquals("com.adobe.flashplayer.installer.malicious", appResult.findings.single().remediation.targetPackageName)
        assertEquals(Verdict.NO_KNOWN_THREAT_DETECTED,
            engine.scanInstalledAppMetadata("com.example.notes", "Notes", emptyList(), emptySet()).verdict)
    }

    @Test
    fun revokedIndicatorNoLongerMatchesAndCancelThrows() {
        val db = ThreatDatabase()
        // The revocation uses the uppercase hash, yet the scan no longer matches, so revocation
        // ignores letter case.
        db.revokeIndicator("275A021BBFB6489E54D471899F7DB9D1663FC695EC2FE2A2C4538AABF651FD0F", "false positive")
        val engine = LocalScanEngine(threatDatabase = db)
        assertEquals(Verdict.NO_KNOWN_THREAT_DETECTED, scan(engine, eicar.toByteArray(), "eicar.com").verdict)

        assertThrows(CancellationException::class.java) {
            // A cancellation check that always returns true makes scanStream throw instead of
            // returning a result.
            engine.scanStream(eicar.toByteArray().inputStream(), "eicar.com", 68L, isCancelled = { true })
        }
    }

    @Test
    fun inspectorRejectsUnsafeArchives() {
        // A limit of two entries makes three entries enough to trip the check.
        val inspector = SafeApkInspector(maxEntries = 2)
        val traversal = inspector.inspect(zip("../evil.so" to "x").inputStream())
        assertEquals("PATH_TRAVERSAL_DETECTED", (traversal as ApkInspectionResult.Corrupted).error)
        val tooMany = inspector.inspect(zip("a" to "1", "b" to "2", "c" to "3").inputStream())
        assertEquals("ZIP_BOMB_ENTRY_LIMIT_EXCEEDED", (tooMany as ApkInspectionResult.Corrupted).error)
        // A zip without AndroidManifest.xml is reported as NotAnApk rather than as corrupt.
        assertTrue(inspector.inspect(zip("readme.txt" to "hi").inputStream()) is ApkInspectionResult.NotAnApk)
        val ok = inspector.inspect(apk("READ_SMS").inputStream()) as ApkInspectionResult.Success
        assertEquals("com.example.bad", ok.packageName)
        assertEquals(setOf("android.permission.READ_SMS"), ok.declaredPermissions)
        assertEquals(1, ok.dexFileCount)
    }

    @Test
    fun inspectorReadsACompiledManifest() {
        // The app's own resource APK, whose AndroidManifest.xml aapt compiled with a UTF-16 string pool.
        val apk = java.io.File("target/resources.ap_").readBytes()
        val ok = SafeApkInspector().inspect(apk.inputStream()) as ApkInspectionResult.Success
        assertEquals("com.lormeno.security", ok.packageName)
        // The set of permissions is given as the failure message, so a miss shows what was found.
        assertTrue(ok.declaredPermissions.toString(), "android.permission.QUERY_ALL_PACKAGES" in ok.declaredPermissions)
    }

    @Test
    fun aStorageFileLargerThanAnArrayIsHashedAsItStreams() {
        // 2,147,491,839 bytes, 8 KB more than the largest Int, so the content can only be hashed
        // as it streams.
        var left = Int.MAX_VALUE + 8192L
        val video = object : java.io.InputStream() {
            // Single-byte reads throw, so the engine has to read in blocks.
            override fun read() = throw UnsupportedOperationException()
            // Each block returns min(len, left) bytes and subtracts them, giving -1 once left
            // reaches zero.
            override fun read(b: ByteArray, off: Int, len: Int) =
                if (left == 0L) -1 else minOf(len.toLong(), left).toInt().also { left -= it }
        }
        val result = LocalScanEngine().scanStream(video, "holiday.mp4", Int.MAX_VALUE + 8192L)
        assertEquals(Verdict.NO_KNOWN_THREAT_DETECTED, result.verdict)
        assertEquals(Int.MAX_VALUE + 8192L, result.targetSizeBytes)
        // 64 characters is the hex form of a 256-bit hash, and the reported size is the full
        // declared length.
        assertEquals(64, result.sha256!!.length)
    }

    @Test
    fun permissionAndDebugKeyRules() {
        // Builds an analysis context around an inspection Success in which only the permission set
        // and the debug flag vary.
        fun context(permissions: Set<String>, debug: Boolean = false) = AnalysisContext(
            TargetType.APK_FILE, "x.apk", "x.apk", 1L, null, ThreatDatabase(),
            ApkInspectionResult.Success("x", 1L, "1", permissions, emptyList(), listOf("CN=Android Debug"), debug,
                emptySet(), 1, 2, 10L, false))
        val rule = HighRiskPermissionMatrixRule()
        // Accessibility alone is not flagged; paired with SMS access it is.
        assertNull(rule.evaluate(context(setOf("android.permission.BIND_ACCESSIBILITY_SERVICE"))))
        // RECEIVE_SMS is reported under the SMS_INTERCEPT group next to accessibility.
        val sms = rule.evaluate(context(setOf("android.permission.BIND_ACCESSIBILITY_SERVICE", "android.permission.RECEIVE_SMS")))
        assertEquals("Permissions: BIND_ACCESSIBILITY_SERVICE, SMS_INTERCEPT", sms!!.evidence.single().description)

        assertNull(DebugSignedKeyRule().evaluate(context(emptySet())))
        // Only a context with the debug flag set draws a finding, and its verdict is SUSPICIOUS.
        val debug = DebugSignedKeyRule().evaluate(context(emptySet(), debug = true))
        assertNotNull(debug)
        assertEquals(Verdict.SUSPICIOUS, debug!!.verdict)
    }
}
