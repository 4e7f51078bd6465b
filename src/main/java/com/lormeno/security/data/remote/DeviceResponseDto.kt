/*
 * Device record returned by registerDevice, with nullable name and last-seen time.
 */
package com.lormeno.security.data.remote

data class DeviceResponseDto(
    val id: String,
    val device_identifier: String,
    val device_name: String?,
    val platform: String,
    val device_type: String,
    val status: String,
    val last_seen_at: String?
)
