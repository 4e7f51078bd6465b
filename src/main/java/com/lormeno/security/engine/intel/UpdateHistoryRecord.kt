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
    val isDelta: Boolean,
    val status: String, // e.g. SUCCESS
    val indicatorsAdded: Int = 0,
    val indicatorsRevoked: Int = 0,
    val failureReason: String? = null
)
