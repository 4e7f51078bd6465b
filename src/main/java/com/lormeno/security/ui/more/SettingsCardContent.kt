/*
 * Builds the body of a settings card: five settings rows, each with a title, subtitle and icon,
 * with a thin inset divider between each pair. SettingsCardItem creates this class with a
 * navigation callback, then calls invoke inside a Card and passes the card's column scope. The
 * class holds the callback until invoke runs, then gives it to one row.
 */
package com.lormeno.security.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.components.SettingsRow
import com.lormeno.security.ui.theme.surfaceBorderSubtle

/**
 * SettingsCardItem builds a new instance each time it composes, so the row always gets the
 * callback that was passed most recently.
 */
internal class SettingsCardContent(
    private val onNavigateToAutomation: () -> Unit
) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // Top arrangement and Start alignment are Column's defaults, so the rows stack from the
        // top against the card's leading edge.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SettingsRow(
                title = "App Permissions",
                subtitle = "View granted and requested Android permissions",
                icon = Icons.Default.Security,
                onClick = { }
            )
            
            // The 16 dp inset on each side keeps the divider clear of the card's rounded border.
            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)

            SettingsRow(
                title = "Notification & Automation",
                subtitle = "Threat alerts and scheduled protection checks",
                icon = Icons.Default.Notifications,
                onClick = onNavigateToAutomation
            )

            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)

            SettingsRow(
                title = "Scan Settings",
                subtitle = "Heuristic sensitivity and archive size thresholds",
                icon = Icons.Default.Tune,
                onClick = { }
            )

            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)

            SettingsRow(
                title = "Privacy Policy & Terms",
                subtitle = "Sovereign privacy guarantees and compliance disclosures",
                icon = Icons.Default.Policy,
                onClick = { }
            )

            Divider(modifier = Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)

            SettingsRow(
                title = "Help & Support",
                subtitle = "Documentation, false-positive reports, and contact",
                icon = Icons.Default.Help,
                onClick = { }
            )
        }
    }
}
