/*
 * Provides the building blocks that PrivacyScreen stacks into its list. Most read PrivacyUiState
 * from a State handed in, while PrivacyOverview collects viewModel.uiState itself. Actions go
 * straight to PrivacyViewModel, except export and clear, which only write the caller's
 * MutableState flags. Those flags open dialogs the caller draws, and nothing here resets them to
 * false. The short Text composables give those dialogs and the finding cards their wording.
 */
package com.lormeno.security.ui.privacy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormeno.security.privacy.IdentityRecommendation
import com.lormeno.security.privacy.PrivacyEngineStatus
import com.lormeno.security.privacy.PrivacyFinding
import com.lormeno.security.ui.components.SectionCard
import com.lormeno.security.ui.components.SettingsRow
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.midnightNavy
import com.lormeno.security.ui.theme.statusCheckingBlue
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusThreatRed
import com.lormeno.security.ui.theme.statusWarningAmber
import com.lormeno.security.ui.theme.textMuted
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

// The sections PrivacyScreen lays out, top to bottom, and the texts of its dialogs.

/** Title bar of the Privacy tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyTopBar() {
    TopAppBar(
        title = { Text("Privacy", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold)) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = midnightNavy)
    )
}

/** Engine status, its message and the "Run Audit" action, which is disabled while an audit runs. */
@Composable
fun PrivacyHeader(viewModel: PrivacyViewModel, state: State<PrivacyUiState>) {
    // Reading state.value during composition subscribes this section, so a status change
    // recomposes it.
    val ui = state.value
    // Any status not listed falls back to muted text. FAILED and UNAVAILABLE share the threat red.
    val statusColor = when (ui.currentStatus) {
        PrivacyEngineStatus.COMPLETED -> statusProtectedGreen
        PrivacyEngineStatus.COMPLETED_WITH_LIMITATIONS -> statusWarningAmber
        PrivacyEngineStatus.CHECKING -> statusCheckingBlue
        PrivacyEngineStatus.FAILED, PrivacyEngineStatus.UNAVAILABLE -> statusThreatRed
        else -> textMuted
    }
    SectionCard {
        // The enum name is shown with underscores turned into spaces, e.g.
        // COMPLETED_WITH_LIMITATIONS reads "COMPLETED WITH LIMITATIONS".
        Text(ui.currentStatus.name.replace('_', ' '), style = MaterialTheme.typography.labelSmall.copy(color = statusColor, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(4.dp))
        Text(ui.statusMessage, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
        Spacer(Modifier.height(12.dp))
        // Disabled only while the status is CHECKING, so an audit can be rerun after FAILED or
        // UNAVAILABLE.
        Button(
            onClick = { viewModel.runPrivacyAudit() },
            enabled = ui.currentStatus != PrivacyEngineStatus.CHECKING,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = electricBlue)
        ) { Text("Run Audit") }
    }
}

/** Counts from the last audit and the shortcut to the system privacy dashboard. */
@Composable
fun PrivacyOverview(viewModel: PrivacyViewModel) {
    // This section collects the flow itself instead of taking the State parameter that its sibling
    // sections receive.
    val ui = viewModel.uiState.collectAsState().value
    SectionCard {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            OverviewCount("Apps inspected", ui.totalAppsInspected)
            OverviewCount("Sensitive apps", ui.appsWithSensitivePermissionsCount)
            // This counts every entry in findings, the same number FindingsHeader shows in its
            // title.
            OverviewCount("Findings", ui.findings.size)
        }
        SettingsRow(
            title = "Privacy Dashboard",
            subtitle = "Review recent permission use in Android settings",
            icon = Icons.Default.Shield,
            onClick = { viewModel.openPrivacyDashboard() }
        )
    }
}

/** One number over its label; merged so the pair reads as one node. */
@Composable
private fun OverviewCount(label: String, count: Int) {
    // The empty semantics block with mergeDescendants makes the number and its label a single
    // accessibility node, read together as in "12 Apps inspected".
    Column(modifier = Modifier.semantics(mergeDescendants = true) {}) {
        Text("$count", style = MaterialTheme.typography.headlineSmall.copy(color = brightCyan, fontWeight = FontWeight.Bold))
        Text(label, style = MaterialTheme.typography.labelSmall.copy(color = textSecondary))
    }
}

@Composable
fun PermissionAuditsHeader() = SectionTitle("Permission Audit", "Apps holding each sensitive permission")

/**
 * The count in the title follows findings.size. Reading state.value here recomposes the header
 * whenever that list changes.
 */
@Composable
fun FindingsHeader(state: State<PrivacyUiState>) =
    SectionTitle("Privacy Findings (${state.value.findings.size})", "Sorted by severity")

/** A finding card wired to the app's settings page and to dismissal. */
@Composable
fun FindingItem(finding: PrivacyFinding, viewModel: PrivacyViewModel) {
    // Both lambdas capture this finding, so a tap acts on its own packageName or findingId.
    PrivacyFindingCard(
        finding = finding,
        onOpenSettings = { viewModel.openAppSettings(finding.packageName) },
        onDismiss = { viewModel.dismissFinding(finding.findingId) }
    )
}

@Composable
fun FindingsFooter() = FootNote("Findings are worked out on this device from the permissions each app declares and has been granted.")

@Composable
fun RecommendationsHeader() = SectionTitle("Identity Safety", "Habits that limit the damage of a breach")

@Composable
fun RecommendationItem(rec: IdentityRecommendation) {
    SectionCard {
        Text(rec.category, style = MaterialTheme.typography.labelSmall.copy(color = brightCyan, fontWeight = FontWeight.Bold))
        Text(rec.title, style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        Text(rec.description, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
    }
}

@Composable
fun RecommendationsFooter() = FootNote("General guidance; it does not depend on your audit or breach results.")

/**
 * Export and clear actions. Export fills [exportedReportText] (null before any audit, which keeps
 * the dialog hidden) and raises [showExportDialog]; clear only asks, through [showClearHistoryDialog].
 */
@Composable
fun HistoryActions(
    viewModel: PrivacyViewModel,
    exportedReportText: MutableState<String?>,
    showExportDialog: MutableState<Boolean>,
    showClearHistoryDialog: MutableState<Boolean>
) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The report text is stored before the flag is raised, so the dialog already has its text
        // when it opens.
        Button(
            onClick = { exportedReportText.value = viewModel.exportReportAsText(); showExportDialog.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = electricBlue)
        ) { Text("Export Report") }
        Spacer(Modifier.width(12.dp))
        // Nothing is cleared here. The tap only raises the flag, and the clearing itself is left
        // to whoever handles the confirm dialog.
        OutlinedButton(
            onClick = { showClearHistoryDialog.value = true },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, statusThreatRed)
        ) { Text("Clear History", color = statusThreatRed) }
    }
}

/** The data-handling notice and any platform limitations the last audit reported. */
@Composable
fun PrivacyFooter(state: State<PrivacyUiState>) {
    Column {
        FootNote(state.value.dataHandlingNotice)
        // Each limitation is prefixed with a bullet. An empty list leaves only the data-handling
        // notice.
        state.value.platformLimitations.forEach { FootNote("• $it") }
    }
}

@Composable fun ConsentDialogTitle() = Text("Allow identity breach checks?")

/**
 * The message tells the user that only the first 5 characters of the SHA-1 hash are compared.
 */
@Composable
fun ConsentDialogText() = Text(
    "Your address is hashed on this device and only the first 5 characters of its SHA-1 hash are " +
        "compared with known breaches. You can turn this off at any time."
)

@Composable fun ConsentAcceptLabel() = Text("Allow & Check")

@Composable fun ConsentDeclineLabel() = Text("Not Now")

@Composable fun ClearHistoryDialogTitle() = Text("Clear privacy history?")

/**
 * The message says the consent choice is kept when history is cleared.
 */
@Composable
fun ClearHistoryDialogText() = Text("Saved findings, the overview counts and the last breach result are removed. Your consent choice stays.")

@Composable fun ClearHistoryConfirmLabel() = Text("Clear")

@Composable fun ClearHistoryCancelLabel() = Text("Cancel")

@Composable fun ExportDialogTitle() = Text("Privacy Report")

@Composable fun ExportDoneLabel() = Text("Done")

@Composable fun FindingDismissLabel() = Text("Dismiss")

@Composable fun FindingSettingsLabel() = Text("App Settings")

/**
 * Shared heading style for the section headers above, a bold title over a smaller muted subtitle.
 */
@Composable
private fun SectionTitle(title: String, subtitle: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        Text(subtitle, style = MaterialTheme.typography.bodySmall.copy(color = textMuted, fontSize = 11.sp))
    }
}

/**
 * Shared small, muted style used by the footers and the limitation bullets.
 */
@Composable
private fun FootNote(text: String) = Text(text, style = MaterialTheme.typography.bodySmall.copy(color = textMuted, fontSize = 11.sp))
