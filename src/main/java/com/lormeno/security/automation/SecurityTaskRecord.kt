/*
 * Holds one security task run as an immutable value: its schedule window and cadence, its status,
 * its optional actual timing, its outcome text and its retry count.
 */
package com.lormeno.security.automation

/**
 * Only taskId, taskType, cadence, scheduledWindowStartEpochMs and status are required; the
 * nullable fields default to null and retryCount defaults to zero.
 */
data class SecurityTaskRecord(
    val taskId: String,
    val taskType: String,
    val cadence: ScheduleCadence,
    val scheduledWindowStartEpochMs: Long,
    val actualStartEpochMs: Long? = null,
    val actualFinishEpochMs: Long? = null,
    val status: SecurityTaskStatus,
    val relatedEntityId: String? = null,
    val resultSummary: String? = null,
    val failureReason: String? = null,
    val retryCount: Int = 0
)
