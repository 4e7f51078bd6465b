package com.lormeno.security.engine.intel

import java.util.UUID

/**
 * Represents a log registry record of a completed or failed threat update.
 */
data class UpdateHistoryRecord(
    val id: String = UUID.randomUUID().toString(),
    val timestampEpochMs: Long = System.currentTimeMillis(),
    val fromVersion: Long,
    val toVersion: Long,
    val isIncremental: Boolean,
    val outcome: String, // e.g. SUCCESS
    val addedCount: Int = 0,
    val revokedCount: Int = 0,
    val reason: String? = null
)
