/*
 * Holds scheduled scan settings, including cadence, preferred hour, charging and network
 * constraints, target type and an enabled flag, defaulting to daily.
 */
package com.lormeno.security.automation

data class ScheduledScanConfig(
    val cadence: ScheduleCadence = ScheduleCadence.DAILY,
    val preferredHourOfDay: Int = 2, // 2:00 AM
    val requiresCharging: Boolean = true,
    val requiresUnmeteredNetwork: Boolean = false,
    val scanTargetType: String = "QUICK_SCAN",
    val isEnabled: Boolean = true
)
