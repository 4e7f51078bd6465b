/*
 * Builds the body of the lock-screen privacy card: a bold title, then two switches separated by a
 * divider, each bound to one Boolean field of NotificationPreferences. A switch never edits prefs
 * directly. It hands onUpdatePrefs a copy function, so each switch shows its new state only once
 * the caller passes back updated prefs.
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
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.textPrimary

/**
 * Lock-screen redaction and quiet-hours toggles.
 */
@Composable
fun ColumnScope.LockScreenPrivacyItemContent(
    prefs: NotificationPreferences,
    onUpdatePrefs: ((NotificationPreferences) -> NotificationPreferences) -> Unit
) {
    // The inner Column adds 16 dp padding inside the card and stacks the title, spacer, toggles
    // and divider from top to bottom.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Lock-Screen Privacy & Redaction",
            style = MaterialTheme.typography.titleSmall.copy(
                color = textPrimary,
                fontWeight = FontWeight.Bold
            )
        )

        Spacer(modifier = Modifier.height(8.dp))

        PreferenceToggleItem(
            title = "Redact Lock-Screen Details",
            subtitle = "Hides sensitive file paths, hashes, and account info from public lock screen notifications.",
            checked = prefs.redactLockScreenContent,
            onCheckedChange = { chk ->
                onUpdatePrefs { it.copy(redactLockScreenContent = chk) }
            }
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            color = surfaceBorderSubtle
        )

        // Only quietHoursEnabled is written here; the time window in the subtitle is display text
        // and is passed nowhere from this card.
        PreferenceToggleItem(
            title = "Quiet Hours",
            subtitle = "Suppress non-critical notifications between 10:00 PM and 7:00 AM.",
            checked = prefs.quietHoursEnabled,
            onCheckedChange = { chk ->
                onUpdatePrefs { it.copy(quietHoursEnabled = chk) }
            }
        )
    }
}
