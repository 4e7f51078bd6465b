/*
 * Keeps the active threat indicators as one snapshot of three maps, keyed by hash, certificate
 * fingerprint and package name, behind an atomic reference. The constructor seeds a first snapshot
 * at the given version. applyPayload builds a whole new snapshot from a parsed payload, on top of
 * the current maps for a delta or from empty for a full feed, and then publishes it with a single
 * set. Readers keep working on the snapshot they got, because later updates fill fresh maps and
 * never touch the published ones.
 */
package com.lormeno.security.engine.intel

import com.lormeno.security.engine.model.ThreatSeverity
import com.lormeno.security.engine.threatdb.ThreatIndicator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the active threat indicator snapshot and replaces it as a whole.
 * Uses lockless atomic pointer assignment.
 */
class ThreatIndicatorStore(initialVersion: Long = 1_045L) {
    /**
     * Starts out empty and is set in init, so getSnapshot has a snapshot to return once
     * construction finishes.
     */
    private val activeSnapshotRef = AtomicReference<ThreatDatabaseSnapshot>()

    init {
        // Prepopulate active snapshot with the test default IoCs
        val initialHashes = ConcurrentHashMap<String, ThreatIndicator>()
        val initialCerts = ConcurrentHashMap<String, ThreatIndicator>()
        val initialPkgs = ConcurrentHashMap<String, ThreatIndicator>()

        // Each seeded key equals the entry's indicatorValue, the same key applyPayload uses. A
        // later delta entry with that value replaces the seed, and a full feed drops it.
        initialHashes["275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f"] = ThreatIndicator(
            indicatorId = "IND-TEST-EICAR-001",
            indicatorType = "BINARY_HASH",
            indicatorValue = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f",
            threatName = "EICAR-Standard-AV-Test-File",
            threatCategory = "TestPattern",
            severity = ThreatSeverity.CRITICAL,
            confidence = 1.0f,
            source = "European Institute for Computer Antivirus Research",
            feedVersion = initialVersion,
            firstSeenEpochMs = 1_040_000_000_000L
        )

        initialHashes["7f83b1657ff1fc53b92dc18148a1d65dfc2d4b1fa3d677284addd200126d9069"] = ThreatIndicator(
            indicatorId = "IND-MAL-SHARKBOT-002",
            indicatorType = "BINARY_HASH",
            indicatorValue = "7f83b1657ff1fc53b92dc18148a1d65dfc2d4b1fa3d677284addd200126d9069",
            threatName = "Trojan.Android.SharkBot.B",
            threatCategory = "Banker",
            severity = ThreatSeverity.CRITICAL,
            confidence = 1.0f,
            source = "LormeNo Threat Intel Feed",
            feedVersion = initialVersion,
            firstSeenEpochMs = 1_757_650_500_000L
        )

        initialPkgs["com.adobe.flashplayer.installer.malicious"] = ThreatIndicator(
            indicatorId = "IND-PKG-FAKEFLASH-005",
            indicatorType = "PACKAGE_NAME",
            indicatorValue = "com.adobe.flashplayer.installer.malicious",
            threatName = "Trojan.Android.FakeFlashDropper",
            threatCategory = "Trojan",
            severity = ThreatSeverity.CRITICAL,
            confidence = 1.0f,
            source = "LormeNo Threat Intel Feed",
            feedVersion = initialVersion,
            firstSeenEpochMs = 1_750_000_000_000L
        )

        // The certificate index starts empty, and publishedEpochMs is the construction time rather
        // than a time from any feed.
        val startSnapshot = ThreatDatabaseSnapshot(
            feedVersion = initialVersion,
            publishedEpochMs = System.currentTimeMillis(),
            sha256Index = initialHashes,
            certFingerprintIndex = initialCerts,
            packageIndex = initialPkgs
        )
        activeSnapshotRef.set(startSnapshot)
    }

    fun getSnapshot(): ThreatDatabaseSnapshot {
        return activeSnapshotRef.get()
    }

    /**
     * Apply an incoming verified feed payload as a new database snapshot.
     * Revoked indicators are kept and marked as revoked.
     */
    fun applyPayload(payload: ThreatFeedPayload) {
        // Read once, so every copy below comes from the same snapshot.
        val current = activeSnapshotRef.get()

        // clone maps if incremental, else build from scratch
        val newHashes = ConcurrentHashMap<String, ThreatIndicator>()
        val newCerts = ConcurrentHashMap<String, ThreatIndicator>()
        val newPkgs = ConcurrentHashMap<String, ThreatIndicator>()

        // A full payload starts from empty maps, so anything it does not list, seeds included, is
        // gone after the swap. A delta keeps every existing entry unless a payload entry with the
        // same value overwrites it.
        if (payload.isDelta) {
            // Copy base state
            newHashes.putAll(current.sha256Index)
            newCerts.putAll(current.certFingerprintIndex)
            newPkgs.putAll(current.packageIndex)
        }

        // Apply mutations
        for (incoming in payload.indicators) {
            // Matched without regard to case, so "High" and "HIGH" both give HIGH. Any other text
            // falls to INFO.
            val severityEnum = when (incoming.severity.lowercase()) {
                "critical" -> ThreatSeverity.CRITICAL
                "high" -> ThreatSeverity.HIGH
                "medium" -> ThreatSeverity.MEDIUM
                "low" -> ThreatSeverity.LOW
                else -> ThreatSeverity.INFO
            }

            // A revoke is stored like any other entry and replaces the one with the same value,
            // but with isRevoked set and confidence forced to 0. For example, a delta that revokes
            // hash X over a snapshot holding X leaves X in the map marked as revoked, and the
            // other entries stay as they were.
            val isRevoked = incoming.action == IndicatorAction.REVOKE
            
            // firstSeenEpochMs is the time of applying, not a time taken from the feed.
            val internalIndicator = ThreatIndicator(
                indicatorId = incoming.indicatorId,
                indicatorType = incoming.indicatorType,
                indicatorValue = incoming.value,
                threatName = incoming.threatName,
                threatCategory = incoming.threatCategory,
                severity = severityEnum,
                confidence = if (isRevoked) 0.0f else incoming.confidence,
                source = incoming.source,
                feedVersion = payload.feedVersion,
                firstSeenEpochMs = System.currentTimeMillis(),
                isRevoked = isRevoked,
                revocationReason = incoming.revocationReason
            )

            // The key is the value exactly as sent. When two entries share a type and a value, the
            // later one in the list wins. An indicator type other than these three is not stored.
            when (incoming.indicatorType) {
                "BINARY_HASH" -> {
                    newHashes[incoming.value] = internalIndicator
                }
                "CERT_FINGERPRINT" -> {
                    newCerts[incoming.value] = internalIndicator
                }
                "PACKAGE_NAME" -> {
                    newPkgs[incoming.value] = internalIndicator
                }
            }
        }

        // The new snapshot takes the payload's feedVersion without comparing it to the current
        // one, and publishedEpochMs is the time of applying.
        val newSnapshot = ThreatDatabaseSnapshot(
            feedVersion = payload.feedVersion,
            publishedEpochMs = System.currentTimeMillis(),
            sha256Index = newHashes,
            certFingerprintIndex = newCerts,
            packageIndex = newPkgs
        )

        // Swap cleanly (zero lock contention)
        activeSnapshotRef.set(newSnapshot)
    }
}
