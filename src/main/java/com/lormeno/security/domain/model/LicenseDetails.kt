package com.lormeno.security.domain.model

/**
 * Represents the organization's subscription license and active device details.
 */
data class LicenseDetails(
    val licenseKey: String,
    val planName: String,
    val deviceLimit: Int,
    val activeDevicesCount: Int,
    val breakdown: DeviceBreakdown,
    val expiresAt: String,
    val status: String
)
