package com.lormeno.security.ui.home

import com.lormeno.security.domain.model.SecurityStatus

/**
 * Data class representing all observable properties of the Dashboard Screen.
 */
data class HomeUiState(
    val securityStatus: SecurityStatus = SecurityStatus.ACTION_NEEDED,
    val lastScanTimestamp: String = "Not scanned yet",
    val threatDatabaseVersion: String = "v1045 (Latest)",
    val isChecking: Boolean = false,
    val protectionModules: List<ProtectionSummaryItem> = listOf(
        ProtectionSummaryItem("App Risk Shield", "Continuous package permission inspection", "Active", true),
        ProtectionSummaryItem("Threat Intelligence", "Signed definitions & delta updates", "Current", true),
        ProtectionSummaryItem("Web & Phishing Guard", "Local DNS loopback sinkhole", "Awaiting Phase 5", false),
        ProtectionSummaryItem("Secure Vault", "AES-256-GCM encrypted locker", "Ready", true)
    ),
    val recentActivities: List<RecentActivityItem> = listOf(
        RecentActivityItem(
            id = "act_1",
            title = "Threat Definitions Synchronized",
            timestamp = "Today at 08:00 AM",
            summary = "Feed version 1045 verified with ECDSA signature."
        ),
        RecentActivityItem(
            id = "act_2",
            title = "Device Registered",
            timestamp = "Yesterday",
            summary = "Bound to LormeNo Multi-Device Pro license."
        )
    )
)
