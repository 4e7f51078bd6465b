/*
 * Builds the security dashboard from HomeViewModel's uiState, a state flow whose every new value
 * recomposes the whole list of cards. Data flows one way: the view model supplies status, scan
 * details, modules and activity, and the screen only reads them. Its one request back is
 * refreshStatus, made on entry. User actions leave through the five callbacks, so the caller
 * decides where Scan and each tab lead. StatusCard is private and maps each SecurityStatus to an
 * accent and a fill colour, then draws the title, the subtitle and the Scan button.
 */
package com.lormeno.security.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.domain.model.SecurityStatus
import com.lormeno.security.ui.components.SectionCard
import com.lormeno.security.ui.components.ScreenList
import com.lormeno.security.ui.components.ResultRow
import com.lormeno.security.ui.components.SettingsRow
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.statusCheckingBlue
import com.lormeno.security.ui.theme.statusNeutralGray
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusProtectedGreenBg
import com.lormeno.security.ui.theme.statusWarningAmber
import com.lormeno.security.ui.theme.statusWarningAmberBg
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.surfaceCardElevated
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * The dashboard: security status, last scan and database version, protection modules, recent
 * activity, and the ways on to Scan Center and the other tabs. The status is refreshed each time
 * the screen enters composition.
 */
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onScan: () -> Unit,
    onProtection: () -> Unit,
    onPrivacy: () -> Unit,
    onTools: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState on the no-argument form needs a StateFlow, so the first frame already has the
    // current value instead of a placeholder.
    val uiState by viewModel.uiState.collectAsState()
    // Keyed on viewModel, so recompositions do not refresh again; only a different view model
    // instance restarts it, and leaving composition cancels the running effect.
    LaunchedEffect(viewModel) { viewModel.refreshStatus() }

    ScreenList("Security", modifier) {
        // isChecking overrides the stored status: a PROTECTED state with isChecking true still
        // draws the blue CHECKING card.
        item { StatusCard(if (uiState.isChecking) SecurityStatus.CHECKING else uiState.securityStatus, onScan) }
        item {
            SectionCard("Overview") {
                ResultRow("Last scan", uiState.lastScanTimestamp)
                ResultRow("Threat database", uiState.threatDatabaseVersion)
            }
        }
        item {
            SectionCard("Protection modules") {
                // One row per module; an empty list draws no rows under the card's title.
                uiState.protectionModules.forEach { module ->
                    Row(Modifier.fillMaxWidth()) {
                        // weight(1f) gives the text column whatever width the status label leaves,
                        // so a long description wraps instead of pushing the label out of the row.
                        Column(Modifier.weight(1f)) {
                            Text(module.title, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
                            Text(module.description, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
                        }
                        Spacer(Modifier.width(8.dp))
                        // The colour depends only on isOperational, not on statusText: operational
                        // modules are green, all others gray, whatever the label says.
                        Text(
                            module.statusText,
                            style = MaterialTheme.typography.labelSmall.copy(color = if (module.isOperational) statusProtectedGreen else statusNeutralGray)
                        )
                    }
                }
            }
        }
        item {
            SectionCard("Recent activity") {
                // Each activity adds two lines. A warning entry turns only its title amber.
                uiState.recentActivities.forEach { activity ->
                    Text(
                        activity.title,
                        style = MaterialTheme.typography.bodyMedium.copy(color = if (activity.isWarning) statusWarningAmber else textPrimary, fontWeight = FontWeight.SemiBold)
                    )
                    // timestamp and summary are joined by a middle dot, e.g. "09:14" and "2 apps
                    // scanned" become "09:14 · 2 apps scanned".
                    Text("${activity.timestamp} · ${activity.summary}", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
                }
            }
        }
        // The four tab shortcuts share one card. Dividers sit only between rows and are inset
        // 16.dp, so three dividers separate four rows.
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard),
                border = BorderStroke(1.dp, surfaceBorderSubtle)
            ) {
                SettingsRow("Protection", "Modules and what each one checks", Icons.Default.Shield, onClick = onProtection)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)
                SettingsRow("Privacy", "Permission audit and breach check", Icons.Default.Lock, onClick = onPrivacy)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)
                SettingsRow("Tools", "Inspectors, reports and diagnostics", Icons.Default.Build, onClick = onTools)
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = surfaceBorderSubtle)
                SettingsRow("More", "Account, licence and settings", Icons.Default.Menu, onClick = onMore)
            }
        }
    }
}

/** The status with its colour, and the button to Scan Center. */
@Composable
private fun StatusCard(status: SecurityStatus, onScan: () -> Unit) {
    // The when has no else branch, so a new SecurityStatus constant stops compilation until it
    // gets its colours here. The accent colours the title and the border, and the fill colours the
    // container.
    val (accent, fill) = when (status) {
        SecurityStatus.PROTECTED -> statusProtectedGreen to statusProtectedGreenBg
        SecurityStatus.ACTION_NEEDED -> statusWarningAmber to statusWarningAmberBg
        SecurityStatus.CHECKING -> statusCheckingBlue to surfaceCardElevated
        SecurityStatus.UNABLE_TO_VERIFY -> statusNeutralGray to surfaceCardElevated
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = fill),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(status.title, style = MaterialTheme.typography.titleLarge.copy(color = accent, fontWeight = FontWeight.Bold))
            Text(status.subtitle, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
            Spacer(Modifier.height(12.dp))
            // The button is enabled for every status, so a scan can be started even while the card
            // shows CHECKING.
            Button(onClick = onScan, colors = ButtonDefaults.buttonColors(containerColor = electricBlue, contentColor = textPrimary)) {
                Text("Scan now")
            }
        }
    }
}
