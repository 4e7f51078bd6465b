/*
 * Tests the threat-feed update path end to end against one stub server process, which is started
 * before the first test in the class, shared by all of them and stopped after the last. Each test
 * builds a repository, either by hand with the stub's key trusted or through createDefault.
 * Hand-built repositories send requests through WatchedApi, which records the status the manager
 * publishes as each request goes out and can corrupt payloads. Tests then check the returned
 * UpdateResult, the published state, the version store, the update history and the verdict a
 * LocalScanEngine gives over the active database. Feed files published by one test stay in the
 * shared stub's folder for any test that runs after it.
 */
package com.lormeno.security.engine.intel

import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.engine.intel.ThreatFeedStatus.CHECKING
import com.lormeno.security.engine.intel.ThreatFeedStatus.DOWNLOADING
import com.lormeno.security.engine.intel.ThreatFeedStatus.EXPIRED
import com.lormeno.security.engine.intel.ThreatFeedStatus.NEVER_UPDATED
import com.lormeno.security.engine.intel.ThreatFeedStatus.STALE
import com.lormeno.security.engine.intel.ThreatFeedStatus.UP_TO_DATE
import com.lormeno.security.engine.intel.ThreatFeedStatus.VERIFICATION_FAILED
import com.lormeno.security.engine.scanner.LocalScanEngine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreatFeedUpdateTest {
    /**
     * The stub is created in startStub and closed in stopStub, so every test in the class talks to
     * the same process and port.
     */
    companion object {
        /**
         * The delta to 1047 must revoke this hash: after that update the database has no entry for
         * it.
         */
        const val SHARKBOT = "7f83b1657ff1fc53b92dc18148a1d65dfc2d4b1fa3d677284addd200126d9069"
        /** The bytes whose SHA-256 feed-1046.json adds. */
        const val SAMPLE_1046 = "stub-threat-1046"
        /**
         * Must still be present after the 1047 delta, which shows that the delta keeps entries it
         * does not revoke.
         */
        const val NEW_IN_1046 = "cc1b8ccc54af631ae971e3d7638f346b5b3541d2969760ec7d11c77fc4e3c3a3"
        /**
         * The entry the 1046→1047 delta adds; it matches the single added indicator that the
         * history records.
         */
        const val NEW_IN_1047 = "aa5dd5e5a35ebb03d83b56c36ad1def47d3a4030f09cdb4f156327b7a0f4831b"

        /**
         * Reading this before startStub has run throws UninitializedPropertyAccessException.
         */
        private lateinit var stub: ThreatFeedStubProcess

        @BeforeClass @JvmStatic
        fun startStub() {
            // The stub starts with only the 1046 snapshot, so the first check finds 1046 as the
            // newest version and no delta to apply.
            stub = ThreatFeedStubProcess("feed-1046.json")
        }

        /**
         * Ends the stub process and deletes its temporary feed folder, including files the tests
         * published.
         */
        @AfterClass @JvmStatic
        fun stopStub() = stub.close()
    }

    /** The stub's feed API, noting the published status as each request goes out; tamper flips a payload byte. */
    private class WatchedApi(private val real: ThreatFeedApi, private val tamper: Boolean = false) : ThreatFeedApi by real {
        /**
         * Has to be set before the first request, or the first fetch throws; repository() sets it
         * to read the manager's live status.
         */
        lateinit var state: () -> ThreatFeedStatus
        /**
         * One status per request, in the order the requests go out: a check against the manifest
         * and then a snapshot records CHECKING, then DOWNLOADING.
         */
        val seen = mutableListOf<ThreatFeedStatus>()

        /**
         * The status is taken once the real call returns, so it is the status in force while the
         * manifest request ran.
         */
        override fun fetchManifest(currentVersion: Long) = real.fetchManifest(currentVersion).also { seen += state() }
        /**
         * Snapshots and deltas both go through payload, so tampering and status recording apply to
         * both kinds of download.
         */
        override fun fetchFeedSnapshot(version: Long) = payload(real.fetchFeedSnapshot(version))
        override fun fetchDeltaUpdate(sinceVersion: Long) = payload(real.fetchDeltaUpdate(sinceVersion))

        /**
         * Records the status, then, when tampering, returns a changed copy with the middle byte
         * set to '#': a 10-byte payload gets index 5 replaced. copyOf leaves the real API's array
         * alone, and map leaves failed results untouched.
         */
        private fun payload(result: Result<ByteArray>): Result<ByteArray> {
            seen += state()
            return if (tamper) result.map { bytes -> bytes.copyOf().also { it[it.size / 2] = '#'.code.toByte() } } else result
        }
    }

    /** createDefault's graph, with the verifier trusting the stub's key and the API watched. */
    private fun repository(api: WatchedApi, activeVersion: Long = 1_045L): ThreatIntelligenceRepository {
        // The starting version decides the direction of the check: the default 1045 is older than
        // anything the stub serves, and 1048 is newer.
        val versionStore = ThreatDatabaseVersionStore(context = null, initVersion = activeVersion)
        // The indicator store starts at the same version as the version store, so both begin in
        // step.
        val indicatorStore = ThreatIndicatorStore(versionStore.getActiveVersion())
        val history = ThreatUpdateHistoryRepository()
        val health = ThreatFeedHealthMonitor()
        // The same history and health objects go to the manager and to the repository, so whatever
        // the manager records can be read back through the repository.
        val manager = ThreatFeedUpdateManager(api, stub.trustingVerifier(), ThreatFeedParser(), indicatorStore, versionStore, history, health)
        // Set after the manager exists because the lambda reads it; each call returns the status
        // at that moment, not a saved copy.
        api.state = { manager.updateState.value.status }
        return ThreatIntelligenceRepository(versionStore, indicatorStore, manager, history, health)
    }

    /** Scans the bytes with a LocalScanEngine over the repository's active database, as Scan Center does. */
    private fun scan(repo: ThreatIntelligenceRepository, text: String): Verdict {
        // A new engine is built on each call over getActiveThreatDatabase, so the verdict always
        // reflects the most recently applied version.
        val bytes = text.toByteArray()
        return LocalScanEngine(repo.getActiveThreatDatabase()).scanStream(bytes.inputStream(), "sample.bin", bytes.size.toLong()).verdict
    }

    @Test
    fun `a full snapshot applies, then a delta revoking one, then the same version is up to date and an older one a rollback`() = runBlocking {
        val api = WatchedApi(DefaultThreatFeedApi(stub.baseUrl))
        val repo = repository(api)
        // At 1045 the sample's hash is not known yet, so the same bytes give a different verdict
        // once 1046 is applied.
        assertEquals(Verdict.NO_KNOWN_THREAT_DETECTED, scan(repo, SAMPLE_1046))

        // With no delta published yet, the update from 1045 is expected to be a full snapshot with
        // 5 indicators.
        assertEquals(UpdateResult.Success(1046L, 5, isDelta = false), repo.checkForUpdates())
        assertEquals(listOf(CHECKING, DOWNLOADING), api.seen)
        with(repo.state.value) {
            assertEquals(UP_TO_DATE, status)
            assertEquals(1046L, activeVersion)
            assertEquals(5, indicatorCount)
        }
        assertEquals(1046L, repo.versionStore.activeVersion)
        assertEquals(Verdict.CONFIRMED_MALICIOUS, scan(repo, SAMPLE_1046))

        stub.publish("feed-1047.json")
        stub.publish("delta-1046-1047.json")
        // Once the delta file exists, the step from 1046 to 1047 is expected to be applied as a
        // delta.
        assertEquals(UpdateResult.Success(1047L, 6, isDelta = true), repo.checkForUpdates())
        val db = repo.getActiveThreatDatabase()
        assertNull(db.lookupSha256(SHARKBOT))
        assertNotNull(db.lookupSha256(NEW_IN_1047))
        assertNotNull(db.lookupSha256(NEW_IN_1046))

        // Saved so the test can prove that a check finding nothing new keeps the very same
        // snapshot object.
        val snapshot = repo.snapshot
        assertEquals(UpdateResult.AlreadyUpToDate(1047L), repo.checkForUpdates())
        assertSame(snapshot, repo.snapshot)
        assertEquals(UP_TO_DATE, repo.state.value.status)
        assertEquals(1047L, repo.state.value.activeVersion)

        // History is newest first: index 0 is the delta, which is incremental, and index 1 is the
        // earlier snapshot.
        val history = repo.getUpdateHistory()
        assertEquals(listOf("SUCCESS", "SUCCESS"), history.map { it.outcome })
        assertEquals(listOf(true, false), history.map { it.isIncremental })
        assertEquals(1 to 1, history[0].addedCount to history[0].revokedCount)

        // A second repository that starts at 1048, ahead of the stub's newest version, which is
        // 1047 only because this test published it above.
        val ahead = repository(WatchedApi(DefaultThreatFeedApi(stub.baseUrl)), activeVersion = 1_048L)
        val rejected = ahead.checkForUpdates() as UpdateResult.Rejected
        // The reason is passed as the message so a failure prints it; only its prefix is fixed.
        assertTrue(rejected.reason, rejected.reason.startsWith("ROLLBACK_ATTEMPT_DETECTED"))
        assertEquals(VERIFICATION_FAILED, ahead.state.value.status)
    }

    @Test
    fun `a tampered payload is rejected and nothing changes`() = runBlocking {
        // Every payload is corrupted, so the update has to fail at verification and must not
        // commit anything.
        val api = WatchedApi(DefaultThreatFeedApi(stub.baseUrl), tamper = true)
        val repo = repository(api)
        val snapshot = repo.snapshot

        val rejected = repo.checkForUpdates() as UpdateResult.Rejected
        assertTrue(rejected.reason, rejected.reason.startsWith("PAYLOAD_DIGEST_MISMATCH"))
        assertEquals(1045L, repo.versionStore.getActiveVersion())
        // Zero means no successful update has been recorded at all.
        assertEquals(0L, repo.versionStore.getLastSuccessTimeMs())
        assertSame(snapshot, repo.snapshot)
        assertEquals(VERIFICATION_FAILED, repo.state.value.status)
        // single() also proves that exactly one history entry was written for the rejected
        // attempt.
        assertEquals(rejected.reason, repo.getUpdateHistory().single().reason)
    }

    @Test
    fun `the app's own graph, pointed at the stub by lormeno_server_url, rejects the stub's key`() = runBlocking {
        // Points the default graph at the stub; the finally block clears it so later tests don't
        // inherit it.
        System.setProperty("lormeno.server.url", stub.baseUrl)
        try {
            // createDefault's verifier does not hold the stub's key, so even a well-formed signed
            // feed is rejected before anything is applied.
            val repo = ThreatIntelligenceRepository.createDefault()
            val rejected = repo.checkForUpdates() as UpdateResult.Rejected
            assertTrue(rejected.reason, rejected.reason.startsWith("UNKNOWN_SIGNING_KEY"))
            assertEquals(1045L, repo.versionStore.getActiveVersion())
        } finally {
            System.clearProperty("lormeno.server.url")
        }
    }

    /**
     * The loop recommits the same store with an older timestamp each time; the test only fixes
     * that 1 day old is fresh, 10 days stale and 40 days expired, not where the limits lie.
     */
    @Test
    fun `health reports never updated, up to date, stale and expired by age`() {
        val repo = ThreatIntelligenceRepository.createDefault()
        // No version has been committed yet, so health cannot be judged by age.
        assertEquals(NEVER_UPDATED, repo.getHealth().status)
        for ((days, status) in listOf(1L to UP_TO_DATE, 10L to STALE, 40L to EXPIRED)) {
            repo.versionStore.commitVersion(1046L, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days), "00")
            assertEquals(status, repo.getHealth().status)
        }
    }

    @Test
    fun `the parser tells malformed text from a root that is not an object, and skips bad entries`() {
        val parser = ThreatFeedParser()
        // A cut-off document is a syntax error, while valid JSON whose root is an array gets a
        // different reason.
        assertEquals("JSON_SYNTAX_ERROR", (parser.parse("{\"feed_id\":".toByteArray()) as ParseResult.Failure).reason)
        assertEquals("INVALID_JSON", (parser.parse("[1]".toByteArray()) as ParseResult.Failure).reason)
        // The number, the null and the entry whose value is not a hash are dropped; only the
        // package_name entry remains, with its value lowercased and its action read as a revoke.
        val payload = parser.parsePayload(
            """{"feed_id":"f","feed_version":7,"indicators":[1,null,{"value":"not-a-hash"},{"indicator_type":"package_name","value":"A.B","action":"revoke"}]}""".toByteArray()
        )
        assertEquals(listOf("a.b" to IndicatorAction.REVOKE), payload.indicators.map { it.value to it.action })
    }
}
