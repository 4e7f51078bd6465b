package com.lormeno.security.automation

import android.content.Context
import java.util.UUID

/**
 * Orchestration facade of the LormeNo automation layer.
 * Coordinates scheduled task configuration, scheduler registration, notification preferences and threat feed age checks.
 */
class SecurityTaskCoordinator(
    private val context: Context? = null,
    val scheduler: SecurityTaskScheduler? = if (context != null) SecurityTaskScheduler.getInstance(context) else null,
    val taskRepository: SecurityTaskRepository = context?.let { SecurityTaskRepository.getInstance(it) } ?: SecurityTaskRepository(),
    val eventRepository: SecurityEventRepository = SecurityEventRepository(),
    val notificationPolicyRepo: NotificationPreferencesRepository = NotificationPreferencesRepository(),
    val deduplicationStore: NotificationDeduplicationStore = NotificationDeduplicationStore(),
    val policy: SecurityNotificationPolicy = SecurityNotificationPolicy(notificationPolicyRepo, deduplicationStore),
    val notificationManager: SecurityNotificationManager = SecurityNotificationManager(context),
    val eventProcessor: SecurityEventProcessor = SecurityEventProcessor(eventRepository, policy, notificationManager)
) {
    companion object {
        @Volatile
        private var INSTANCE: SecurityTaskCoordinator? = null

        fun getInstance(context: Context): SecurityTaskCoordinator {
            // Double-checked locking: @Volatile makes the stored instance visible to other
            // threads, and applicationContext keeps an Activity from being held for the life of
            // the process.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SecurityTaskCoordinator(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Creates notification channels and registers enabled scheduled tasks with the scheduler.
     */
    fun initializeAutomation() {
        // The manager already created channels when it was constructed. Repeating the call here is
        // harmless, because existing channel IDs are reused.
        notificationManager.createChannels()

        // Automatically check & register active periodic scans based on parameters
        val scanConfig = taskRepository.getScanConfig()
        // MANUAL_ONLY is never registered, even when the config is enabled. Without a context the
        // scheduler is null and nothing is registered.
        if (scanConfig.isEnabled && scanConfig.cadence != ScheduleCadence.MANUAL_ONLY) {
            scheduler?.scheduleScan(scanConfig)
        }

        // Automatically check & register active privacy assessments
        val privacyConfig = taskRepository.getPrivacyConfig()
        if (privacyConfig.isEnabled && privacyConfig.cadence != ScheduleCadence.MANUAL_ONLY) {
            scheduler?.schedulePrivacyAssessment(privacyConfig)
        }

        // The periodic threat-definition check runs under the default constraints.
        scheduler?.scheduleThreatIntelUpdates()
    }

    /**
     * Saves the scan schedule and registers or cancels the scheduled malware scan.
     */
    fun updateScanSchedule(config: ScheduledScanConfig) {
        // The config is saved before the scheduler is touched, so it is stored even when the
        // scheduler is null.
        taskRepository.saveScanConfig(config)
        if (config.isEnabled && config.cadence != ScheduleCadence.MANUAL_ONLY) {
            scheduler?.scheduleScan(config)
        } else {
            scheduler?.cancelScheduledScan()
        }
    }

    /**
     * Saves the privacy schedule and registers or cancels the scheduled privacy assessment.
     */
    fun updatePrivacySchedule(config: ScheduledPrivacyConfig) {
        taskRepository.savePrivacyConfig(config)
        if (config.isEnabled && config.cadence != ScheduleCadence.MANUAL_ONLY) {
            scheduler?.schedulePrivacyAssessment(config)
        } else {
            scheduler?.cancelPrivacyAssessment()
        }
    }

    /**
     * Replaces the stored notification preferences.
     */
    fun updateNotificationPreferences(prefs: NotificationPreferences) {
        // The lambda ignores the current value, so the whole preferences object is replaced.
        notificationPolicyRepo.updatePreferences { prefs }
    }

    /**
     * Checks the threat intel feed age against maxAgeHours.
     * Generates the Threat Feed Stale event if outdated.
     */
    fun checkStaleThreatIntel(lastUpdateEpochMs: Long, maxAgeHours: Long = 72L) {
        val now = System.currentTimeMillis()
        val ageMs = now - lastUpdateEpochMs
        // maxAgeHours is a Long, so this does not overflow Int. For example, 72 hours gives
        // 259,200,000 ms.
        val maxAgeMs = maxAgeHours * 60 * 60 * 1000

        // The comparison is strict, so a feed exactly maxAgeHours old is not stale. A lastUpdate
        // in the future gives a negative age and never counts as stale.
        if (ageMs > maxAgeMs) {
            // The deduplication key counts whole UTC days since the epoch, so it changes at UTC
            // midnight. For example, now = 172,800,000 gives "threat_feed_stale_2".
            val event = SecurityEvent(
                eventId = "evt_${UUID.randomUUID().toString().replace("-", "").take(12)}",
                eventType = SecurityEventType.THREAT_FEED_STALE,
                severity = SecurityEventSeverity.MEDIUM,
                source = "ThreatIntelCoordinator",
                summary = "Threat intelligence database has not been updated in over $maxAgeHours hours.",
                recommendedAction = "Connect to Wi-Fi to synchronize the latest malware definitions.",
                deduplicationKey = "threat_feed_stale_${now / (24 * 60 * 60 * 1000)}" // Deduped daily
            )
            eventProcessor.processEvent(event)
        }
    }
}
