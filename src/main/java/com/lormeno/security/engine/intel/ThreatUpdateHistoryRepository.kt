/*
 * Keeps update records newest-first in a bounded in-memory list: record adds at the head and trims
 * the tail, and each read copies or scans under the list's own lock.
 */
package com.lormeno.security.engine.intel

import java.util.Collections

/**
 * Local history tracker for threat updates (In-memory list stored at runtime)
 */
class ThreatUpdateHistoryRepository(private val maxRecords: Int = 50) {

    private val history = Collections.synchronizedList<UpdateHistoryRecord>(mutableListOf())

    fun record(record: UpdateHistoryRecord) {
        synchronized(history) {
            history.add(0, record)
            if (history.size > maxRecords) {
                // For example, with maxRecords 50, the 51st add drops the oldest record.
                history.removeAt(history.size - 1)
            }
        }
    }

    fun getRecentHistory(limit: Int = 20): List<UpdateHistoryRecord> {
        synchronized(history) {
            return history.take(limit).toList()
        }
    }

    fun getLastSuccessfulUpdate(): UpdateHistoryRecord? {
        synchronized(history) {
            // Records are stored newest-first, so the first SUCCESS match is the latest success;
            // returns null if there is none.
            return history.firstOrNull { it.outcome == "SUCCESS" }
        }
    }

    fun clear() {
        history.clear()
    }
}
