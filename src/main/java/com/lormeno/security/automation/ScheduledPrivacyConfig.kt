/*
 * Holds privacy assessment schedule settings; the worker reads only cadence, defaulting to weekly.
 */
package com.lormeno.security.automation

data class ScheduledPrivacyConfig(
    val cadence: ScheduleCadence = ScheduleCadence.WEEKLY,
    val preferredHourOfDay: Int = 3,
    val isEnabled: Boolean = true
)
