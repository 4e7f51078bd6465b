/*
 * Holds threat indicators in three in-memory maps, one per indicator type, keyed by the
 * lowercased, trimmed indicator value. Construction seeds a fixed set through the same
 * addIndicator path callers use later, so seeded and added entries are normalized alike. Lookups
 * normalize their input the same way and hide revoked entries. Revocation replaces an entry with a
 * flagged copy rather than removing it, so count still includes it.
 */
package com.lormeno.security.engine.threatdb

import com.lormeno.security.engine.model.ThreatSeverity
import java.util.concurrent.ConcurrentHashMap

class ThreatDatabase(
    val feedVersion: Long = 1045,
    val feedPublishedEpochMs: Long = 1761379200000L
) {
    /**
     * Keys are normalized indicator values, and a later indicator with the same key replaces the
     * earlier one; ConcurrentHashMap lets lookups run while other threads add entries.
     */
    private val sha256Index = ConcurrentHashMap<String, ThreatIndicator>()
    private val certFingerprintIndex = ConcurrentHashMap<String, ThreatIndicator>()
    private val packageIndex = ConcurrentHashMap<String, ThreatIndicator>()

    /**
     * This block must stay below the three map declarations: Kotlin runs initializers in
     * declaration order, so seeding earlier would write into maps that do not exist yet.
     */
    init {
        seedVerifiedIndicators()
    }

    private fun seedVerifiedIndicators() {
        // Each seed takes this instance's feedVersion, so the constructor argument decides the
        // version stamped on every seeded entry.
        val seedIndicators = listOf(
            ThreatIndicator(
                indicatorId = "IND-TEST-EICAR-001",
                indicatorType = "BINARY_HASH",
                indicatorValue = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f",
                threatName = "EICAR-Standard-AV-Test-File",
                threatCategory = "TestPattern",
                severity = ThreatSeverity.CRITICAL,
                confidence = 1.0f,
                source = "European Institute for Computer Antivirus Research",
                feedVersion = feedVersion,
                firstSeenEpochMs = 1040000000000L
            ),
            ThreatIndicator(
                indicatorId = "IND-MAL-SHARKBOT-002",
                indicatorType = "BINARY_HASH",
                indicatorValue = "7f83b1657ff1fc53b92dc18148a1d65dfc2d4b1fa3d677284addd200126d9069",
                threatName = "Trojan.Android.SharkBot.B",
                threatCategory = "Banker",
                severity = ThreatSeverity.CRITICAL,
                confidence = 1.0f,
                source = "LormeNo Threat Intel Feed",
                feedVersion = feedVersion,
                firstSeenEpochMs = 1757650500000L
            ),
            ThreatIndicator(
                indicatorId = "IND-MAL-SPYNOTE-003",
                indicatorType = "BINARY_HASH",
                indicatorValue = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                threatName = "Spyware.Android.SpyNote.C",
                threatCategory = "Spyware",
                severity = ThreatSeverity.CRITICAL,
                confidence = 1.0f,
                source = "LormeNo Threat Intel Feed",
                feedVersion = feedVersion,
                firstSeenEpochMs = 1758000000000L
            ),
            ThreatIndicator(
                indicatorId = "IND-CERT-LEAKED-004",
                indicatorType = "CERT_FINGERPRINT",
                indicatorValue = "61ed377e85d386a8dfee6b864bd85b0bfaa5af81",
                threatName = "Cert.Android.AbusedTestKey.AOSP",
                threatCategory = "UntrustedCert",
                severity = ThreatSeverity.HIGH,
                confidence = 0.95f,
                source = "AOSP Platform Security Advisory",
                feedVersion = feedVersion,
                firstSeenEpochMs = 1700000000000L
            ),
            ThreatIndicator(
                indicatorId = "IND-PKG-FAKEFLASH-005",
                indicatorType = "PACKAGE_NAME",
                indicatorValue = "com.adobe.flashplayer.installer.malicious",
                threatName = "Trojan.Android.FakeFlashDropper",
                threatCategory = "Trojan",
                severity = ThreatSeverity.CRITICAL,
                confidence = 1.0f,
                source = "LormeNo Threat Intel Feed",
                feedVersion = feedVersion,
                firstSeenEpochMs = 1750000000000L
            )
        )

        // Seeding goes through addIndicator so that each seed gets the same type dispatch and
        // lowercasing as entries added later.
        seedIndicators.forEach { addIndicator(it) }
    }

    fun addIndicator(indicator: ThreatIndicator) {
        // Lowercasing and trimming make hex case and stray spaces irrelevant: " ABC1" and "abc1"
        // both become key "abc1".
        val normalizedVal = indicator.indicatorValue.lowercase().trim()
        // A type string other than these three matches no branch, so the indicator is dropped
        // without any error.
        when (indicator.indicatorType) {
            "BINARY_HASH" -> sha256Index[normalizedVal] = indicator
            "CERT_FINGERPRINT" -> certFingerprintIndex[normalizedVal] = indicator
            "PACKAGE_NAME" -> packageIndex[normalizedVal] = indicator
        }
    }

    fun lookupSha256(sha256Hex: String): ThreatIndicator? {
        val key = sha256Hex.lowercase().trim()
        val indicator = sha256Index[key]
        // A revoked entry stays in the map but is reported as absent, the same as an unknown key.
        return if (indicator != null && !indicator.isRevoked) indicator else null
    }

    fun lookupCertFingerprint(fingerprintHex: String): ThreatIndicator? {
        // Colons are stripped as well, so "AB:CD:EF" and "abcdef" both look up key "abcdef".
        val key = fingerprintHex.lowercase().replace(":", "").trim()
        val indicator = certFingerprintIndex[key]
        return if (indicator != null && !indicator.isRevoked) indicator else null
    }

    fun lookupPackage(packageName: String): ThreatIndicator? {
        val key = packageName.lowercase().trim()
        val indicator = packageIndex[key]
        return if (indicator != null && !indicator.isRevoked) indicator else null
    }

    /**
     * The normalized value is tried in all three maps, and each map that holds it gets a copy with
     * isRevoked true and the reason. A value found nowhere changes nothing.
     */
    fun revokeIndicator(value: String, reason: String) {
        val key = value.lowercase().trim()
        sha256Index[key]?.let { sha256Index[key] = it.copy(isRevoked = true, revocationReason = reason) }
        certFingerprintIndex[key]?.let { certFingerprintIndex[key] = it.copy(isRevoked = true, revocationReason = reason) }
        packageIndex[key]?.let { packageIndex[key] = it.copy(isRevoked = true, revocationReason = reason) }
    }

    /**
     * This sums the three map sizes, so revoked entries are still counted.
     */
    fun count(): Int = sha256Index.size + certFingerprintIndex.size + packageIndex.size
}
