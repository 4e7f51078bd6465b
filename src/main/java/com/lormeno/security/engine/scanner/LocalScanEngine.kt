/*
 * Scans a file's byte stream or an installed app's metadata and returns an EngineScanResult with
 * findings, a verdict and the checks that ran. scanStream hashes the stream, and buffers it only
 * when it looks like an APK or ZIP so SafeApkInspector can read it. Both results go into an
 * AnalysisContext for every active rule in RuleRegistry, and VerdictEngine combines the findings.
 * isCancelled is polled before each phase and on each read. Cancellation propagates as
 * CancellationException; any other failure produces an UNABLE_TO_INSPECT result.
 * scanInstalledAppMetadata skips the stream and checks the package name, certificate fingerprints
 * and a permission combination directly.
 */
package com.lormeno.security.engine.scanner

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.apk.ApkInspectionResult
import com.lormeno.security.engine.apk.SafeApkInspector
import com.lormeno.security.engine.hash.IncrementalHasher
import com.lormeno.security.engine.model.DetectionFinding
import com.lormeno.security.engine.model.EngineScanResult
import com.lormeno.security.engine.model.EngineScanType
import com.lormeno.security.engine.model.EvidenceItem
import com.lormeno.security.engine.model.RemediationAction
import com.lormeno.security.engine.model.RemediationGuidance
import com.lormeno.security.engine.model.TargetType
import com.lormeno.security.engine.model.ThreatSeverity
import com.lormeno.security.engine.rules.AnalysisContext
import com.lormeno.security.engine.rules.RuleRegistry
import com.lormeno.security.engine.threatdb.ThreatDatabase
import com.lormeno.security.engine.verdict.VerdictEngine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * threatDatabase is public and is also placed in each AnalysisContext, so rules query the same
 * database whose feedVersion and count() are stamped on every result.
 */
class LocalScanEngine(
    val threatDatabase: ThreatDatabase = ThreatDatabase(),
    private val hasher: IncrementalHasher = IncrementalHasher(),
    private val apkInspector: SafeApkInspector = SafeApkInspector(),
    private val verdictEngine: VerdictEngine = VerdictEngine()
) {

    /**
     * Copied into every EngineScanResult, success or failure.
     */
    val engineVersion: String = "1.4.0-core"

    /**
     * Takes ownership of inputStream: it is closed in the finally block on every exit path,
     * including cancellation, so callers must not read from it afterwards. Progress runs from 0.15
     * through 0.95 to 1.0 across the phases.
     */
    fun scanStream(
        inputStream: InputStream,
        displayName: String,
        targetSizeBytes: Long,
        isApkHint: Boolean = displayName.endsWith(".apk", ignoreCase = true),
        isCancelled: () -> Boolean = { false },
        onProgress: ((String, Float) -> Unit)? = null
    ): EngineScanResult {
        // Strips the dashes from a random UUID and keeps the first 16 hex characters, giving an id
        // like "scan_" followed by 16 characters.
        val scanId = "scan_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        val startTimeMillis = System.currentTimeMillis()
        val checksCompleted = mutableListOf<String>()
        val checksSkipped = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val findings = mutableListOf<DetectionFinding>()
        // Declared outside the try so the failure result can still report the hash if hashing
        // finished before the error.
        var computedSha256: String? = null
        var apkInspectionResult: ApkInspectionResult? = null

        try {
            // Phase 1: Safe Hashing & Stream Copy
            onProgress?.invoke("Computing SHA-256 hash...", 0.15f)
            // Checked before the first read so an already cancelled scan touches no bytes.
            if (isCancelled()) throw CancellationException("Scan cancelled.")
            
            // The stream is hashed as it is read; only an APK or ZIP is also buffered in memory, so
            // it can be inspected without re-reading, and any other file never is
            val byteArrayOutputStream = ByteArrayOutputStream()
            // The digest sees every byte read, whether or not the bytes are buffered.
            val digest = MessageDigest.getInstance("SHA-256")
            val streamBuf = ByteArray(8192)
            var bytesRead: Long = 0L
            // Separates reaching end of stream from leaving the loop because isCancelled turned
            // true; only the first counts as a complete read.
            var reachedEnd = false
            var isZip = false
            while (!isCancelled()) {
                val n = inputStream.read(streamBuf)
                if (n == -1) {
                    reachedEnd = true
                    break
                }
                // Decided only from the chunk read while bytesRead is still zero, by the ZIP
                // signature bytes 'P' 'K'. A first read of a single byte sets isZip to false for
                // good; a read of zero bytes leaves bytesRead at zero, so the next chunk is tested
                // again.
                if (bytesRead == 0L) isZip = n >= 2 && streamBuf[0] == 0x50.toByte() && streamBuf[1] == 0x4B.toByte()
                // The hint and the signature are ORed, so a file named .apk is buffered even when
                // its contents are not a ZIP.
                if (isApkHint || isZip) byteArrayOutputStream.write(streamBuf, 0, n)
                digest.update(streamBuf, 0, n)
                bytesRead += n
                if (targetSizeBytes > 0L) {
                    // Maps the read fraction into 0.15 to 0.50; for example, 4 MB read of an 8 MB
                    // target gives 0.5 * 0.35 + 0.15 = 0.325. An underestimated target clamps at
                    // 0.50, and a target of zero or less sends no read progress.
                    val progress = (bytesRead.toFloat() / targetSizeBytes * 0.35f).coerceIn(0.0f, 0.35f) + 0.15f
                    onProgress?.invoke("Reading and hashing file...", progress)
                }
            }
            // Thrown inside the try but rethrown by the catch, so a cancelled scan returns no
            // result at all.
            if (!reachedEnd) throw CancellationException("Scan cancelled during read.")
            
            // Empty when the stream was not buffered; it is only read in the APK/ZIP branch below.
            val fileBytes = byteArrayOutputStream.toByteArray()
            // Lowercase hex, two characters per byte, so 64 characters for SHA-256.
            computedSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            checksCompleted.add("SHA256_HASHING")

            // Phase 2: Structural Inspection (APK/ZIP)
            if (isApkHint || isZip) {
                onProgress?.invoke("Inspecting APK structure and certificates...", 0.55f)
                if (isCancelled()) throw CancellationException("Scan cancelled.")
                
                // Gets a fresh stream over the in-memory copy, since the original stream has
                // already been consumed, plus the cancellation check for long archives.
                val apkInspResult = apkInspector.inspect(ByteArrayInputStream(fileBytes), isCancelled)
                apkInspectionResult = apkInspResult
                // A corrupt archive is still counted as inspected and records an error, but the
                // scan continues to rule evaluation instead of failing.
                when (apkInspResult) {
                    is ApkInspectionResult.Success -> {
                        checksCompleted.add("APK_ARCHIVE_INSPECTION")
                        checksCompleted.add("MANIFEST_PERMISSIONS_EXTRACTION")
                        checksCompleted.add("SIGNING_CERTIFICATE_VERIFICATION")
                    }
                    is ApkInspectionResult.Corrupted -> {
                        checksCompleted.add("APK_ARCHIVE_INSPECTION")
                        errors.add("APK structure corrupt: ${apkInspResult.message}")
                    }
                    is ApkInspectionResult.NotAnApk -> {
                        checksSkipped.add("APK_ARCHIVE_INSPECTION")
                    }
                }
            } else {
                // Non-ZIP files without the hint are never inspected, and the skip is recorded so
                // results show which checks did not run.
                checksSkipped.add("APK_ARCHIVE_INSPECTION")
            }

            // Phase 3: Signature Lookup & Heuristics
            onProgress?.invoke("Evaluating threat intelligence signatures...", 0.80f)
            if (isCancelled()) throw CancellationException("Scan cancelled.")
            
            // Chosen from the hint alone, so a ZIP detected only by its signature is inspected but
            // still labelled STORAGE_FILE.
            val targetType = if (isApkHint) TargetType.APK_FILE else TargetType.STORAGE_FILE
            // targetSize is the count actually read, not the caller's targetSizeBytes estimate.
            val context = AnalysisContext(
                targetType = targetType,
                targetIdentifier = displayName,
                targetDisplayName = displayName,
                targetSize = bytesRead,
                sha256Hex = computedSha256,
                threatDatabase = threatDatabase,
                apkInspection = apkInspectionResult
            )

            // Rules run in registry order and each returns at most one finding; an exception from
            // a rule reaches the catch, and the findings gathered so far go into the
            // UNABLE_TO_INSPECT result.
            val activeRules = RuleRegistry.activeRules
            for (rule in activeRules) {
                val finding = rule.evaluate(context)
                if (finding != null) {
                    findings.add(finding)
                }
            }
            checksCompleted.add("SIGNATURE_AND_RULE_EVALUATION")

            // Phase 4: Verdict Synthesis
            onProgress?.invoke("Synthesizing final security verdict...", 0.95f)
            // Computed only from the rule findings, so a Corrupted inspection affects the verdict
            // only through what the rules report.
            val finalVerdict = verdictEngine.computeOverallVerdict(findings)

            onProgress?.invoke("Scan complete.", 1.0f)

            // The success path reports bytesRead as the size.
            return EngineScanResult(
                scanId = scanId,
                scanType = EngineScanType.CUSTOM_FILE,
                targetIdentifier = displayName,
                targetDisplayName = displayName,
                targetSizeBytes = bytesRead,
                sha256 = computedSha256,
                startTimeMillis = startTimeMillis,
                endTimeMillis = System.currentTimeMillis(),
                verdict = finalVerdict,
                findings = findings,
                checksCompleted = checksCompleted,
                checksSkipped = checksSkipped,
                errors = errors,
                engineVersion = engineVersion,
                threatDbVersion = threatDatabase.feedVersion,
                signatureCount = threatDatabase.count()
            )

        } catch (e: Throwable) {
            // Also an OutOfMemoryError from buffering a very large APK, reported as uninspectable
            if (e is CancellationException) throw e
            // This path reports the caller's targetSizeBytes instead, because bytesRead is local
            // to the try block. It appends the exception message, or a fixed text when the message
            // is null, to the errors collected so far.
            return EngineScanResult(
                scanId = scanId,
                scanType = EngineScanType.CUSTOM_FILE,
                targetIdentifier = displayName,
                targetDisplayName = displayName,
                targetSizeBytes = targetSizeBytes,
                sha256 = computedSha256,
                startTimeMillis = startTimeMillis,
                endTimeMillis = System.currentTimeMillis(),
                verdict = Verdict.UNABLE_TO_INSPECT,
                findings = findings,
                checksCompleted = checksCompleted,
                checksSkipped = checksSkipped,
                errors = errors.apply { add(e.message ?: "Unknown I/O or parsing error.") },
                engineVersion = engineVersion,
                threatDbVersion = threatDatabase.feedVersion,
                signatureCount = threatDatabase.count()
            )
        } finally {
            // Errors from close are swallowed so they cannot replace the returned result or the
            // propagating exception.
            try {
                inputStream.close()
            } catch (ignore: Exception) {
            }
        }
    }

    // Scan installed application metadata without triggering APK installation or execution
    fun scanInstalledAppMetadata(
        packageName: String,
        appName: String,
        certFingerprints: List<String>,
        declaredPermissions: Set<String>
    ): EngineScanResult {
        // Same id format as scanStream.
        val scanId = "scan_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        val startTime = System.currentTimeMillis()
        val findings = mutableListOf<DetectionFinding>()
        // All three checks are listed as completed up front, whatever the lookups below find.
        val checksCompleted = mutableListOf("PACKAGE_REPUTATION_LOOKUP", "CERTIFICATE_LOOKUP", "PERMISSION_MATRIX_ANALYSIS")

        // Check package reputation
        val pkgIndicator = threatDatabase.lookupPackage(packageName)
        // A package-name match alone is enough for a CONFIRMED_MALICIOUS finding whose severity
        // and confidence come from the database record.
        if (pkgIndicator != null) {
            findings.add(
                DetectionFinding(
                    id = "finding_${System.currentTimeMillis()}_pkg",
                    ruleId = "RULE-PKG-001",
                    targetType = TargetType.INSTALLED_PACKAGE,
                    targetIdentifier = packageName,
                    targetDisplayName = appName,
                    verdict = Verdict.CONFIRMED_MALICIOUS,
                    severity = pkgIndicator.severity,
                    confidence = pkgIndicator.confidence,
                    threatName = pkgIndicator.threatName,
                    description = "Package name matches known malicious dropper record: ${pkgIndicator.threatName}",
                    evidence = listOf(EvidenceItem("PACKAGE_NAME_MATCH", packageName)),
                    remediation = RemediationGuidance(
                        action = RemediationAction.UNINSTALL_PACKAGE,
                        headline = "Uninstall Malicious Application",
                        rationale = "This installed application is confirmed malware. Uninstall immediately.",
                        targetPackageName = packageName
                    ),
                    isVerifiedThreat = true
                )
            )
        }

        // Check signing cert fingerprints
        for (fp in certFingerprints) {
            // Each fingerprint is looked up separately, so two matching certificates produce two
            // findings.
            val certIndicator = threatDatabase.lookupCertFingerprint(fp)
            if (certIndicator != null) {
                findings.add(
                    DetectionFinding(
                        id = "finding_${System.currentTimeMillis()}_cert",
                        ruleId = "RULE-CERT-001",
                        targetType = TargetType.INSTALLED_PACKAGE,
                        targetIdentifier = packageName,
                        targetDisplayName = appName,
                        verdict = Verdict.CONFIRMED_MALICIOUS,
                        severity = certIndicator.severity,
                        confidence = certIndicator.confidence,
                        threatName = certIndicator.threatName,
                        description = "Application is signed by known compromised developer key: ${certIndicator.threatName}",
                        evidence = listOf(EvidenceItem("MALICIOUS_CERT", fp)),
                        remediation = RemediationGuidance(
                            action = RemediationAction.UNINSTALL_PACKAGE,
                            headline = "Uninstall Application",
                            rationale = "Signed by untrusted developer certificate.",
                            targetPackageName = packageName
                        ),
                        isVerifiedThreat = true
                    )
                )
            }
        }

        // Permission anomaly correlation
        val hasAccessibility = declaredPermissions.contains("android.permission.BIND_ACCESSIBILITY_SERVICE")
        // Only exact permission strings match; the set is not normalised.
        val hasOverlay = declaredPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW")
        // Either SMS permission counts on its own.
        val hasSms = declaredPermissions.contains("android.permission.RECEIVE_SMS") || declaredPermissions.contains("android.permission.READ_SMS")

        // Accessibility is required; for example, accessibility plus READ_SMS triggers the
        // finding, while overlay plus SMS without accessibility does not.
        if (hasAccessibility && (hasOverlay || hasSms)) {
            // This heuristic finding is HIGH_RISK with a fixed 0.85 confidence, and, unlike the
            // database matches, it leaves isVerifiedThreat unset. The evidence lists every
            // declared permission joined with semicolons.
            findings.add(
                DetectionFinding(
                    id = "finding_${System.currentTimeMillis()}_perms",
                    ruleId = "RULE-PERM-MATRIX-001",
                    targetType = TargetType.INSTALLED_PACKAGE,
                    targetIdentifier = packageName,
                    targetDisplayName = appName,
                    verdict = Verdict.HIGH_RISK,
                    severity = ThreatSeverity.HIGH,
                    confidence = 0.85f,
                    threatName = "Heuristic.Android.SuspiciousOverlayAccessibilityMatrix",
                    description = "Application requests Accessibility and Screen Overlay/SMS permissions.",
                    evidence = listOf(EvidenceItem("PERMS", declaredPermissions.joinToString(";"))),
                    remediation = RemediationGuidance(
                        action = RemediationAction.REVOKE_PERMISSIONS,
                        headline = "Review Dangerous Permissions",
                        rationale = "Revoke accessibility service permissions for this app in Settings.",
                        targetPackageName = packageName
                    )
                )
            )
        }

        // Same VerdictEngine as stream scans, so database matches and the heuristic are combined
        // by one set of rules.
        val overallVerdict = verdictEngine.computeOverallVerdict(findings)

        // No bytes are read here, so size is 0 and the hash is null. Nothing is caught in this
        // method, so a failing lookup throws to the caller instead of producing an
        // UNABLE_TO_INSPECT result.
        return EngineScanResult(
            scanId = scanId,
            scanType = EngineScanType.INSTALLED_APPS,
            targetIdentifier = packageName,
            targetDisplayName = appName,
            targetSizeBytes = 0L,
            sha256 = null,
            startTimeMillis = startTime,
            endTimeMillis = System.currentTimeMillis(),
            verdict = overallVerdict,
            findings = findings,
            checksCompleted = checksCompleted,
            checksSkipped = emptyList(),
            errors = emptyList(),
            engineVersion = engineVersion,
            threatDbVersion = threatDatabase.feedVersion,
            signatureCount = threatDatabase.count()
        )
    }
}
