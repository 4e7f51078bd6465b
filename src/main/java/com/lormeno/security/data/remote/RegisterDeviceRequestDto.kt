/*
 * Carries a device's identity and platform details for registration; OS version, app version and
 * license key default to null.
 */
package com.lormeno.security.data.remote

data class RegisterDeviceRequestDto(
    val device_identifier: String,
    val device_name: String,
    val platform: String,
    val device_type: String,
    val os_version: String? = null,
    val app_version: String? = null,
    val license_key: String? = null
)
