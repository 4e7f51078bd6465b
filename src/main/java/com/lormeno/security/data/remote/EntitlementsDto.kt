/*
 * Carries seat counts, a limit-reached flag, a per-kind device breakdown and summary text.
 */
package com.lormeno.security.data.remote

data class EntitlementsDto(
    val total_allocated: Int,
    val device_limit: Int,
    val remaining_seats: Int,
    val is_limit_reached: Boolean,
    val breakdown: FleetBreakdownDto,
    val summary_text: String,
)
