package com.lormeno.security.engine.intel

import android.content.Context

/**
 * The active feed version, its publish time and the last success and check times. With a context
 * they live in the app's SharedPreferences and outlast the process; without one only in memory.
 * Times of 0 mean "never", so a store that never committed reads as never updated.
 */
class ThreatDatabaseVersionStore(
    context: Context? = null,
    initVersion: Long = 1_045L
) {
    private val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Volatile private var version = prefs?.getLong(KEY_VERSION, initVersion) ?: initVersion
    @Volatile private var publishedMs = prefs?.getLong(KEY_PUBLISHED, 0L) ?: 0L
    @Volatile private var lastSuccessMs = prefs?.getLong(KEY_SUCCESS, 0L) ?: 0L
    @Volatile private var lastCheckMs = prefs?.getLong(KEY_CHECK, 0L) ?: 0L
    @Volatile private var payloadSha256 = prefs?.getString(KEY_SHA256, null)

    fun getActiveVersion(): Long = version

    /** The same version, for callers that read it as a property. */
    val activeVersion: Long
        @JvmName("activeVersion") get() = version

    fun getLastPublishedTimeMs(): Long = publishedMs

    fun getLastSuccessTimeMs(): Long = lastSuccessMs

    fun getLastCheckTimeMs(): Long = lastCheckMs

    /**
     * Stamps the last check time, whether or not the check then succeeds.
     */
    fun recordCheckAttempt() {
        lastCheckMs = System.currentTimeMillis()
        prefs?.edit()?.putLong(KEY_CHECK, lastCheckMs)?.apply()
    }

    /**
     * Makes version the active one once its payload is applied; the success time is now.
     */
    @Synchronized
    fun commitVersion(version: Long, publishedMs: Long, sha256: String) {
        this.version = version
        this.publishedMs = publishedMs
        payloadSha256 = sha256
        lastSuccessMs = System.currentTimeMillis()
        prefs?.edit()
            ?.putLong(KEY_VERSION, version)
            ?.putLong(KEY_PUBLISHED, publishedMs)
            ?.putString(KEY_SHA256, sha256)
            ?.putLong(KEY_SUCCESS, lastSuccessMs)
            ?.apply()
    }

    private companion object {
        const val PREFS_NAME = "threat_db_version"
        const val KEY_VERSION = "active_version"
        const val KEY_PUBLISHED = "published_ms"
        const val KEY_SHA256 = "payload_sha256"
        const val KEY_SUCCESS = "last_success_ms"
        const val KEY_CHECK = "last_check_ms"
    }
}
