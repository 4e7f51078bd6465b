/*
 * Lays out five notification toggles under a bold heading, inside a padded column. Each
 * PreferenceToggleItem reads one Boolean flag from prefs. When flipped, it passes onUpdatePrefs a
 * transform, and the caller applies that to its current preferences. The new prefs then flow back
 * in and redraw the switch. The ColumnScope receiver means it can only be called inside a
 * column-scoped block, as NotificationChannelsItem does inside its Card body.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.ui.theme.surfaceBorderSubtle as SurfaceBorderSubtle
import com.lormeno.security.ui.theme.textPrimary as TextPrimary

/**
 * Renders one toggle per NotificationPreferences flag; the toggles hold no local state, so each
 * shows whatever prefs currently holds.
 */
@Composable
internal fun ColumnScope.NotificationChannelsItemContent(
        prefs: NotificationPreferences,
        onUpdatePrefs: (
                (NotificationPreferences) -> NotificationPreferences
        ) -> Unit
) {
    // The 16 dp padding is applied here, not on the Card, so the dividers span only the padded
    // width.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
                text = "Notification Channels & Preferences",
                style =
                        MaterialTheme.typography.titleSmall.copy(
                                color = TextPrimary,
                                fontWeight = FontWeight.Bold
                        )
        )
        // This gap separates the heading from the first toggle only; the toggles are separated by
        // the dividers' vertical padding.
        Spacer(modifier = Modifier.height(12.dp))
        // Each toggle hands onUpdatePrefs a function that copies only its own field onto the
        // instance it receives, rather than a whole object built from prefs. Other flags stay as
        // that instance has them, not as this composition captured them.
        PreferenceToggleItem(
                title = "Security Alerts",
                subtitle = "Urgent alerts for confirmed malware, phishing, and critical risks.",
                checked = prefs.securityAlertsEnabled,
                onCheckedChange = { chk -> onUpdatePrefs { it.copy(securityAlertsEnabled = chk) } }
        )
        // Dividers sit only between items, none after the last, so adding a toggle means adding a
        // divider before it.
        HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = SurfaceBorderSubtle
        )
        // Its transform sets only scanActivityEnabled, so flipping it leaves the other four flags
        // as the caller holds them.
        PreferenceToggleItem(
                title = "Scan Activity",
                subtitle = "Notification upon completion of manual and scheduled scans.",
                checked = prefs.scanActivityEnabled,
                onCheckedChange = { chk -> onUpdatePrefs { it.copy(scanActivityEnabled = chk) } }
        )
        HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = SurfaceBorderSubtle
        )
        // Only the protectionUpdatesEnabled flag is changed here; nothing in this composable sends
        // or suppresses any alert.
        PreferenceToggleItem(
                title = "Protection & Feed Updates",
                subtitle = "Alerts when threat database is successfully updated or stale.",
                checked = prefs.protectionUpdatesEnabled,
                onCheckedChange = { chk ->
                    onUpdatePrefs { it.copy(protectionUpdatesEnabled = chk) }
                }
        )
        HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = SurfaceBorderSubtle
        )
        // Bound to scheduledRemindersEnabled, which is a separate flag from the scan-cadence
        // settings on the schedule card.
        PreferenceToggleItem(
                title = "Scheduled Reminders",
                subtitle = "Reminders when a scheduled task is deferred or pending.",
                checked = prefs.scheduledRemindersEnabled,
                onCheckedChange = { chk ->
                    onUpdatePrefs { it.copy(scheduledRemindersEnabled = chk) }
                }
        )
        HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = SurfaceBorderSubtle
        )
        // Last toggle, so no divider follows it.
        PreferenceToggleItem(
                title = "Informational Notifications",
                subtitle = "Routine status notifications for non-urgent events.",
                checked = prefs.informationalNotificationsEnabled,
                onCheckedChange = { chk ->
                    onUpdatePrefs { it.copy(informationalNotificationsEnabled = chk) }
                }
        )
    }
}
