/*
 * Gives callers one object for the threat feed: the active snapshot from the indicator store,
 * update checks and their state from the update manager, and health and history from their own
 * components. The companion builds the whole graph so that the update manager and the repository
 * share the same stores, which is how an applied update becomes visible through snapshot and
 * getHealth. getInstance keeps one such graph per process.
 */
package com.lormeno.security.engine.intel

import android.content.Context
import com.lormeno.security.engine.threatdb.ThreatDatabase
import kotlinx.coroutines.flow.StateFlow

/**
 * Entry point tying together intelligence updates, verification, and in-memory snapshots.
 */
class ThreatIntelligenceRepository(
    val versionStore: ThreatDatabaseVersionStore,
    val indicatorStore: ThreatIndicatorStore,
    val updateManager: ThreatFeedUpdateManager,
    val historyRepository: ThreatUpdateHistoryRepository,
    val healthMonitor: ThreatFeedHealthMonitor
) {
    /**
     * The same flow object the update manager exposes, not a copy.
     */
    val state: StateFlow<ThreatFeedState> = updateManager.updateState

    /**
     * Immutable active snapshot. Safe for tight scanning loops.
     */
    val snapshot: ThreatDatabaseSnapshot
        get() = indicatorStore.getSnapshot()

    /**
     * Builds an in-memory threat database from the active snapshot.
     */
    fun getActiveThreatDatabase(): ThreatDatabase {
        // Read once, so all three loops fill the database from one snapshot even if an update
        // swaps it meanwhile.
        val snap = indicatorStore.getSnapshot()
        // A new database is built on every call, with work that grows with the indicator count,
        // and revoked entries are passed to addIndicator like the rest.
        val db = ThreatDatabase(snap.feedVersion, snap.publishedEpochMs)
        for (indicator in snap.sha256Index.values) {
            db.addIndicator(indicator)
        }
        for (indicator in snap.certFingerprintIndex.values) {
            db.addIndicator(indicator)
        }
        for (indicator in snap.packageIndex.values) {
            db.addIndicator(indicator)
        }
        return db
    }

    /**
     * Triggers a threat update check.
     */
    suspend fun checkForUpdates(forceFull: Boolean = false): UpdateResult {
        return updateManager.checkForUpdates(forceFull)
    }

    /**
     * assesses freshness of the threat database.
     */
    fun getHealth(): ThreatFeedHealth {
        // Freshness comes from the version store's values, not from the snapshot, and is measured
        // against the current wall clock.
        return healthMonitor.assessHealth(
            versionStore.getActiveVersion(),
            versionStore.getLastPublishedTimeMs(),
            System.currentTimeMillis()
        )
    }

    /**
     * Retrieve update history records.
     */
    fun getUpdateHistory(limit: Int = 20): List<UpdateHistoryRecord> {
        return historyRepository.getRecentHistory(limit)
    }

    companion object {
        // Singleton instance hook
        @Volatile
        private var INSTANCE: ThreatIntelligenceRepository? = null

        fun getInstance(
            context: Context? = null,
            baseUrl: String = System.getProperty("lormeno.server.url") ?: "http://10.0.2.2:8000"
        ): ThreatIntelligenceRepository {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside the lock stops two threads from both building one. Only
            // the first call's context and baseUrl take effect, and later arguments are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val newInst = createDefault(context, baseUrl)
                    INSTANCE = newInst
                    newInst
                }
            }
        }

        /**
         * Builds a new, independent object graph on every call and never sets INSTANCE.
         * baseUrl defaults to the lormeno.server.url system property, else the emulator host alias.
         */
        fun createDefault(
            context: Context? = null,
            baseUrl: String = System.getProperty("lormeno.server.url") ?: "http://10.0.2.2:8000"
        ): ThreatIntelligenceRepository {
            val verifier = ThreatFeedVerifier()
            val parser = ThreatFeedParser()
            val versionStore = ThreatDatabaseVersionStore(context = context, initVersion = 1_045L)
            // Seeding the indicator store with the version store's active version keeps the first
            // snapshot's feedVersion in step with the stored version.
            val indicatorStore = ThreatIndicatorStore(versionStore.getActiveVersion())
            val historyRepo = ThreatUpdateHistoryRepository()
            val healthMonitor = ThreatFeedHealthMonitor()
            
            val api: ThreatFeedApi = DefaultThreatFeedApi(baseUrl = baseUrl)
            
            // Receives the same indicatorStore, versionStore, historyRepo and healthMonitor
            // instances that the repository receives below.
            val updateManager = ThreatFeedUpdateManager(
                api = api,
                verifier = verifier,
                parser = parser,
                indicatorStore = indicatorStore,
                versionStore = versionStore,
                historyRepository = historyRepo,
                healthMonitor = healthMonitor
            )
            
            return ThreatIntelligenceRepository(
                versionStore = versionStore,
                indicatorStore = indicatorStore,
                updateManager = updateManager,
                historyRepository = historyRepo,
                healthMonitor = healthMonitor
            )
        }
    }
}
