/*
 * Keeps a newest-first history of security task records, capped at MAX_RECORDS, plus one scan
 * schedule config and one privacy schedule config. It saves all of these to SharedPreferences as
 * JSON strings and reloads them once when the object is built. Every public method works under a
 * single lock. Record changes publish a fresh list copy on recordsFlow, and every successful
 * change rewrites all three preference keys. With no prefs, state lives only in memory.
 * getInstance shares one instance that is backed by a private preferences file.
 */
package com.lormeno.security.automation

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class SecurityTaskRepository(
    private val prefs: SharedPreferences? = null
) {
    /**
     * Guards taskRecords, scanConfig and privacyConfig, and serialises the writes in
     * persistToPrefs.
     */
    private val lock = Any()
    private val taskRecords = mutableListOf<SecurityTaskRecord>()
    /**
     * Holds only list copies, so collectors never see the mutable backing list.
     */
    private val _recordsFlow = MutableStateFlow<List<SecurityTaskRecord>>(emptyList())
    val recordsFlow: StateFlow<List<SecurityTaskRecord>> = _recordsFlow.asStateFlow()

    private var scanConfig = ScheduledScanConfig()
    private var privacyConfig = ScheduledPrivacyConfig()

    init {
        // Runs before any other method can be called on this instance, so a stored state replaces
        // the defaults before the first read.
        loadFromPrefs()
    }

    fun recordTask(record: SecurityTaskRecord) {
        synchronized(lock) {
            // This is an upsert keyed on taskId. A known id is replaced in place and keeps its
            // position. A new id goes to index 0, so the list stays newest-first.
            val idx = taskRecords.indexOfFirst { it.taskId == record.taskId }
            if (idx >= 0) {
                taskRecords[idx] = record
            } else {
                taskRecords.add(0, record)
            }
            
            // Limit history size
            while (taskRecords.size > MAX_RECORDS) {
                taskRecords.removeAt(taskRecords.lastIndex)
            }
            _recordsFlow.value = taskRecords.toList()
            persistToPrefs()
        }
    }

    fun getAllRecords(): List<SecurityTaskRecord> {
        synchronized(lock) {
            return taskRecords.toList()
        }
    }

    fun getRecord(taskId: String): SecurityTaskRecord? {
        synchronized(lock) {
            return taskRecords.find { it.taskId == taskId }
        }
    }

    /**
     * An unknown taskId is ignored without error. A null resultSummary or cause keeps the stored
     * value, so this method cannot clear those fields.
     */
    fun updateTaskStatus(
        taskId: String,
        status: SecurityTaskStatus,
        resultSummary: String? = null,
        cause: String? = null,
        finishEpochMs: Long? = null
    ) {
        synchronized(lock) {
            val idx = taskRecords.indexOfFirst { it.taskId == taskId }
            if (idx >= 0) {
                val current = taskRecords[idx]
                // An explicit finishEpochMs wins. Otherwise SUCCEEDED, SUCCEEDED_WITH_LIMITATIONS,
                // FAILED and CANCELLED stamp the current time, and any other status keeps the
                // existing finish time. For example, marking a record FAILED with no time sets the
                // finish time to now, even if it already had one.
                val finalizedFinish = finishEpochMs ?: if (status in listOf(
                        SecurityTaskStatus.SUCCEEDED,
                        SecurityTaskStatus.SUCCEEDED_WITH_LIMITATIONS,
                        SecurityTaskStatus.FAILED,
                        SecurityTaskStatus.CANCELLED
                    )) System.currentTimeMillis() else current.actualFinishEpochMs

                taskRecords[idx] = current.copy(
                    status = status,
                    resultSummary = resultSummary ?: current.resultSummary,
                    failureReason = cause ?: current.failureReason,
                    actualFinishEpochMs = finalizedFinish
                )
                _recordsFlow.value = taskRecords.toList()
                persistToPrefs()
            }
        }
    }

    /**
     * Also rewrites the configs, because persistToPrefs always writes all three keys.
     */
    fun clearHistory() {
        synchronized(lock) {
            taskRecords.clear()
            _recordsFlow.value = emptyList()
            persistToPrefs()
        }
    }

    fun getScanConfig(): ScheduledScanConfig {
        synchronized(lock) {
            return scanConfig
        }
    }

    /**
     * Updates only prefs and memory, so nothing is emitted on recordsFlow.
     */
    fun saveScanConfig(config: ScheduledScanConfig) {
        synchronized(lock) {
            scanConfig = config
            persistToPrefs()
        }
    }

    fun getPrivacyConfig(): ScheduledPrivacyConfig {
        synchronized(lock) {
            return privacyConfig
        }
    }

    fun savePrivacyConfig(config: ScheduledPrivacyConfig) {
        synchronized(lock) {
            privacyConfig = config
            persistToPrefs()
        }
    }

    /**
     * Callers hold lock. The whole record list and both configs are re-serialised on each call,
     * not just the part that changed.
     */
    private fun persistToPrefs() {
        val sp = prefs ?: return
        val editor = sp.edit()
        
        // records
        val jsonArray = JSONArray()
        for (r in taskRecords) {
            val obj = JSONObject().apply {
                put("taskId", r.taskId)
                put("taskType", r.taskType)
                put("cadence", r.cadence.name)
                put("scheduledWindowStartEpochMs", r.scheduledWindowStartEpochMs)
                // Null values are stored as -1 or the empty string. loadFromPrefs turns
                // non-positive times and empty strings back into null.
                put("actualStartEpochMs", r.actualStartEpochMs ?: -1L)
                put("actualFinishEpochMs", r.actualFinishEpochMs ?: -1L)
                put("status", r.status.name)
                put("relatedEntityId", r.relatedEntityId ?: "")
                put("resultSummary", r.resultSummary ?: "")
                put("failureReason", r.failureReason ?: "")
                put("retryCount", r.retryCount)
            }
            jsonArray.put(obj)
        }
        editor.putString(KEY_TASK_RECORDS, jsonArray.toString())

        // scan config
        val scanObj = JSONObject().apply {
            put("cadence", scanConfig.cadence.name)
            put("preferredHourOfDay", scanConfig.preferredHourOfDay)
            put("requiresCharging", scanConfig.requiresCharging)
            put("requiresUnmeteredNetwork", scanConfig.requiresUnmeteredNetwork)
            put("scanTargetType", scanConfig.scanTargetType)
            put("isEnabled", scanConfig.isEnabled)
        }
        editor.putString(KEY_SCAN_CONFIG, scanObj.toString())

        // privacy config
        val privacyObj = JSONObject().apply {
            put("cadence", privacyConfig.cadence.name)
            put("preferredHourOfDay", privacyConfig.preferredHourOfDay)
            put("isEnabled", privacyConfig.isEnabled)
        }
        editor.putString(KEY_PRIVACY_CONFIG, privacyObj.toString())

        // apply() writes to disk asynchronously. The in-memory state is already updated by this
        // point.
        editor.apply()
    }

    private fun loadFromPrefs() {
        val sp = prefs ?: return
        
        // records
        val recordsStr = sp.getString(KEY_TASK_RECORDS, null)
        // A missing or blank string leaves the list empty.
        if (!recordsStr.isNullOrBlank()) {
            try {
                val array = JSONArray(recordsStr)
                // Cleared before parsing, so the stored array replaces whatever is in memory.
                taskRecords.clear()
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val start = obj.optLong("actualStartEpochMs", -1L)
                    val finish = obj.optLong("actualFinishEpochMs", -1L)
                    val related = obj.optString("relatedEntityId", "")
                    val summary = obj.optString("resultSummary", "")
                    val failure = obj.optString("failureReason", "")
                    // An unknown cadence name falls back to DAILY, and an unknown status falls
                    // back to FAILED, instead of failing the whole load. A missing taskId,
                    // taskType or scheduledWindowStartEpochMs throws, which ends the parse at the
                    // catch below.
                    taskRecords.add(
                        SecurityTaskRecord(
                            taskId = obj.getString("taskId"),
                            taskType = obj.getString("taskType"),
                            cadence = runCatching { ScheduleCadence.valueOf(obj.getString("cadence")) }.getOrDefault(ScheduleCadence.DAILY),
                            scheduledWindowStartEpochMs = obj.getLong("scheduledWindowStartEpochMs"),
                            actualStartEpochMs = if (start > 0) start else null,
                            actualFinishEpochMs = if (finish > 0) finish else null,
                            status = runCatching { SecurityTaskStatus.valueOf(obj.getString("status")) }.getOrDefault(SecurityTaskStatus.FAILED),
                            relatedEntityId = related.ifEmpty { null },
                            resultSummary = summary.ifEmpty { null },
                            failureReason = failure.ifEmpty { null },
                            retryCount = obj.optInt("retryCount", 0)
                        )
                    )
                }
                _recordsFlow.value = taskRecords.toList()
            } catch (e: Exception) {
                // Ignore corrupt prefs
            }
        }

        // scan config
        val scanStr = sp.getString(KEY_SCAN_CONFIG, null)
        if (!scanStr.isNullOrBlank()) {
            try {
                val obj = JSONObject(scanStr)
                // Missing fields take these defaults: hour 2, charging required, unmetered network
                // not required, QUICK_SCAN, enabled. An unreadable string keeps the
                // ScheduledScanConfig() set at construction.
                scanConfig = ScheduledScanConfig(
                    cadence = runCatching { ScheduleCadence.valueOf(obj.getString("cadence")) }.getOrDefault(ScheduleCadence.DAILY),
                    preferredHourOfDay = obj.optInt("preferredHourOfDay", 2),
                    requiresCharging = obj.optBoolean("requiresCharging", true),
                    requiresUnmeteredNetwork = obj.optBoolean("requiresUnmeteredNetwork", false),
                    scanTargetType = obj.optString("scanTargetType", "QUICK_SCAN"),
                    isEnabled = obj.optBoolean("isEnabled", true)
                )
            } catch (e: Exception) {}
        }

        // privacy config
        val privacyStr = sp.getString(KEY_PRIVACY_CONFIG, null)
        if (!privacyStr.isNullOrBlank()) {
            try {
                val obj = JSONObject(privacyStr)
                // The defaults here differ from the scan config: a missing or unknown cadence
                // becomes WEEKLY, and a missing hour becomes 3.
                privacyConfig = ScheduledPrivacyConfig(
                    cadence = runCatching { ScheduleCadence.valueOf(obj.getString("cadence")) }.getOrDefault(ScheduleCadence.WEEKLY),
                    preferredHourOfDay = obj.optInt("preferredHourOfDay", 3),
                    isEnabled = obj.optBoolean("isEnabled", true)
                )
            } catch (e: Exception) {}
        }
    }

    companion object {
        private const val PREFS_NAME = "lormeno_security_tasks"
        private const val KEY_TASK_RECORDS = "key_task_records"
        private const val KEY_SCAN_CONFIG = "key_scan_config"
        private const val KEY_PRIVACY_CONFIG = "key_privacy_config"
        /**
         * This cap is enforced only in recordTask. Loading keeps every stored entry.
         */
        private const val MAX_RECORDS = 100

        @Volatile
        private var instance: SecurityTaskRepository? = null

        fun getInstance(context: Context): SecurityTaskRepository {
            return instance ?: synchronized(this) {
                instance ?: SecurityTaskRepository(
                    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ).also { instance = it }
            }
        }
    }
}
