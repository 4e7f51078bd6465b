/*
 * Holds one subscription plan's name, key, status, device limit and optional expiry.
 */
package com.lormeno.security.data.remote

data class PlanDto(
    val name: String,
    val key: String,
    val device_limit: Int,
    val status: String,
    val expires_at: String?
)
