/*
 * Holds one immutable snapshot of the automation screen: the selected tab index, the scan, privacy
 * and notification settings, and the task and event history lists, with defaults that give an
 * empty first render.
 */
package com.lormeno.security.ui.automation

import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.automation.ScheduledPrivacyConfig
import com.lormeno.security.automation.ScheduledScanConfig
import com.lormeno.security.automation.SecurityEvent
import com.lormeno.security.automation.SecurityTaskRecord

data class AutomationUiState(
    val selectedTab: Int = 0,
    val scanConfig: ScheduledScanConfig = ScheduledScanConfig(),
    val privacyConfig: ScheduledPrivacyConfig = ScheduledPrivacyConfig(),
    val notificationPrefs: NotificationPreferences = NotificationPreferences(),
    val taskRecords: List<SecurityTaskRecord> = emptyList(),
    val securityEvents: List<SecurityEvent> = emptyList(),
    val userNotice: String? = null
)
