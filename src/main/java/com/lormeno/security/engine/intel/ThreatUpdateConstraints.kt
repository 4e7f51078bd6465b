package com.lormeno.security.engine.intel

/**
 * Constraint schema for the periodic JobScheduler threat sync
 */
data class ThreatUpdateConstraints(
    val requiresUnmeteredNetwork: Boolean = false,
    val requiresBatteryNotLow: Boolean = true,
    val requiresDeviceIdle: Boolean = false,
    val intervalHours: Long = 12
)
