/*
 * Holds the account, license and version details for the More screen as one immutable snapshot,
 * with defaults that form a complete sample state.
 */
package com.lormeno.security.ui.more

import com.lormeno.security.domain.model.DeviceBreakdown
import com.lormeno.security.domain.model.LicenseDetails

/**
 * Every field has a default, so MoreUiState() alone yields a full state. In the default license,
 * the breakdown sums to 0+2+1+2=5, matching activeDevicesCount, which equals deviceLimit 5.
 */
data class MoreUiState(
    val accountEmail: String = "jordan@example.com",
    val accountName: String = "Jordan",
    val isAuthenticated: Boolean = true,
    val license: LicenseDetails = LicenseDetails(
        licenseKey = "BS-PRO-XXXX-XXXX-XXXX",
        planName = "LormeNo Multi-Device Pro",
        deviceLimit = 5,
        activeDevicesCount = 5,
        breakdown = DeviceBreakdown(
            desktops = 0,
            laptops = 2,
            mobiles = 1,
            tablets = 2
        ),
        expiresAt = "October 25, 2027",
        status = "Active"
    ),
    val appVersion: String = "1.0.0 (Build 1001)",
    val engineCoreVersion: String = "1.0.0-core (API 35)",
    val threatDatabaseVersion: Long = 1045L
)
