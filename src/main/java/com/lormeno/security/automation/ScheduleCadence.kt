/*
 * How often a scheduled task runs, or manual only.
 */
package com.lormeno.security.automation

enum class ScheduleCadence {
    MANUAL_ONLY,
    DAILY,
    WEEKLY
}
