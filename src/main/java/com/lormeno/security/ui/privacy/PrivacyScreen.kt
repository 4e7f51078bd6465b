/*
 * Builds the privacy dashboard screen in Jetpack Compose and two reusable cards for single
 * permission and finding entries. PrivacyScreen collects the view model's UI state and lays out a
 * lazy list of sections. It keeps dialog visibility and the email text as screen-local state
 * objects, hands those objects to the sections that open the dialogs, and shows the consent,
 * clear-history and export dialogs after the list when their flags are set. The dialog buttons
 * call the view model directly. PermissionAuditCard and PrivacyFindingCard only render the data
 * they are given, and the finding card leaves its actions to callbacks from the caller.
 */
package com.lormeno.security.ui.privacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.lormeno.security.privacy.PermissionCategory
import com.lormeno.security.privacy.PrivacyFinding
import com.lormeno.security.privacy.PrivacySeverity
import com.lormeno.security.ui.theme.brightCyan as BrightCyan
import com.lormeno.security.ui.theme.midnightNavy as MidnightNavy
import com.lormeno.security.ui.theme.statusProtectedGreen as StatusProtectedGreen
import com.lormeno.security.ui.theme.statusProtectedGreenBg as StatusProtectedGreenBg
import com.lormeno.security.ui.theme.statusThreatRed as StatusThreatRed
import com.lormeno.security.ui.theme.statusWarningAmber as StatusWarningAmber
import com.lormeno.security.ui.theme.surfaceBorder as SurfaceBorder
import com.lormeno.security.ui.theme.surfaceBorderSubtle as SurfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard as SurfaceCard
import com.lormeno.security.ui.theme.surfaceCardElevated as SurfaceCardElevated
import com.lormeno.security.ui.theme.textMuted as TextMuted
import com.lormeno.security.ui.theme.textPrimary as TextPrimary
import com.lormeno.security.ui.theme.textSecondary as TextSecondary

// ──────────────────────────────────────────────────────────────────────────────
// PrivacyScreen
// Full privacy dashboard — overview, permission audit, advanced findings,
// email breach check, recommendations, clear history, and report export.
// ──────────────────────────────────────────────────────────────────────────────

@Composable
fun PrivacyScreen(
    viewModel : PrivacyViewModel,
    onNavigateToVault: () -> Unit,
    modifier  : Modifier = Modifier
) {
    // collectAsState turns the view model's state stream into Compose State, so reading
    // uiState.value inside the list builder makes the list recompose on each new emission;
    // sections receive the State object itself and read the current value when they compose.
    val uiState = viewModel.uiState.collectAsState()

    // ── UI-local dialog states
    // The sections that open the dialogs get the MutableState objects; the dialogs read them here.
    val emailInputState              = remember { mutableStateOf("") }
    // These flags use remember, not rememberSaveable, so all of them start over at their initial
    // values if the host activity is recreated, for example on rotation.
    val showClearHistoryDialogState  = remember { mutableStateOf(false) }
    val showExportDialogState        = remember { mutableStateOf(false) }
    val exportedReportTextState      = remember { mutableStateOf<String?>(null) }
    val showConsentDialogState       = remember { mutableStateOf(false) }
    // Declared val because this function only reads the email text; it changes through
    // emailInputState, which is handed to EmailBreachSection.
    val emailInput              by emailInputState
    var showClearHistoryDialog  by showClearHistoryDialogState
    var showExportDialog        by showExportDialogState
    // Read-only here for the same reason; the report text changes through exportedReportTextState,
    // which HistoryActions receives.
    val exportedReportText      by exportedReportTextState
    var showConsentDialog       by showConsentDialogState

    // The dialogs are declared after the Scaffold, but an AlertDialog opens in its own window, so
    // its place in this function does not affect where it appears.
    Scaffold(
        containerColor = MidnightNavy,
        topBar         = { PrivacyTopBar() }
    ) { innerPadding ->
        LazyColumn(
            modifier            = modifier.fillMaxSize().padding(innerPadding),
            contentPadding      = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. Header
            item { PrivacyHeader(viewModel, uiState) }

            // 2. Overview Cards
            item { PrivacyOverview(viewModel) }

            // 3. Permission Audit Cards
            item { PermissionAuditsHeader() }
            // No key is passed to items, so Compose tracks each audit row by its list position
            // rather than by identity.
            items(uiState.value.permissionAudits) { item -> PermissionAuditCard(item) }

            // 4. Advanced Privacy Findings
            if (uiState.value.findings.isNotEmpty()) {
                // The findings header and rows are emitted only when at least one finding exists;
                // with an empty list neither appears, but FindingsFooter below is still shown.
                item { FindingsHeader(uiState) }
                // Each finding row gets the whole view model, so any action a row takes goes
                // straight to it rather than through a callback from this screen.
                items(uiState.value.findings) { finding -> FindingItem(finding, viewModel) }
            }
            item { FindingsFooter() }

            // 5. Email Breach Section
            item { EmailBreachSection(uiState, viewModel, emailInputState, showConsentDialogState) }

            // 6. Recommendations
            item { RecommendationsHeader() }
            // Recommendations are also indexed by position; with an empty list only the header and
            // footer show.
            items(uiState.value.recommendations) { rec -> RecommendationItem(rec) }
            item { RecommendationsFooter() }

            // 7. Clear History & Export Reports
            item { HistoryActions(viewModel, exportedReportTextState, showExportDialogState, showClearHistoryDialogState) }

            // 8. Footer
            item { PrivacyFooter(uiState) }
        }
    }

    // ── Identity consent dialog
    if (showConsentDialog) {
        AlertDialog(
            onDismissRequest = { showConsentDialog = false },
            title = {
                ConsentDialogTitle()
            },
            text = {
                ConsentDialogText()
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.setIdentityConsent(true)
                        showConsentDialog = false
                        viewModel.checkEmailBreach(emailInput.trim())
                    }
                ) { ConsentAcceptLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showConsentDialog = false }) {
                    // Declining leaves the stored consent value as it was; only the confirm button
                    // changes it.
                    ConsentDeclineLabel()
                }
            }
        )
    }

    // ── Clear History Confirmation Dialog
    if (showClearHistoryDialog) {
        // The confirm button runs clearPrivacyHistory and then hides the dialog, both in the same
        // click handler. Its red container colour marks it as the destructive choice.
        AlertDialog(
            onDismissRequest = { showClearHistoryDialog = false },
            title            = { ClearHistoryDialogTitle() },
            text             = { ClearHistoryDialogText() },
            confirmButton    = {
                Button(
                    onClick = { viewModel.clearPrivacyHistory(); showClearHistoryDialog = false },
                    colors  = ButtonDefaults.buttonColors(containerColor = StatusThreatRed)
                ) { ClearHistoryConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showClearHistoryDialog = false }) {
                    // Cancel and outside taps both only reset the flag, so history is cleared
                    // solely through the confirm button.
                    ClearHistoryCancelLabel()
                }
            }
        )
    }

    // ── Export Report Dialog
    if (showExportDialog && exportedReportText != null) {
        // The dialog needs both the flag and a non-null report. Closing it resets only the flag;
        // the report text stays in state until it is replaced through exportedReportTextState.
        AlertDialog(
            onDismissRequest = { showExportDialog = false },
            title            = { ExportDialogTitle() },
            text             = {
                Text(
                    text  = exportedReportText ?: "No assessment report available yet. Run a privacy audit first.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.heightIn(max = 280.dp)
                )
            },
            confirmButton = {
                Button(onClick = { showExportDialog = false }) { ExportDoneLabel() }
            }
        )
    }
}

/**
 * Shows one permission category as a card. An appsCount above zero picks the elevated tile and
 * cyan icon. Zero picks the green background and green icon, and the text then reads for example
 * "0 app(s) granted • " followed by the description.
 */
@Composable
fun PermissionAuditCard(audit: PermissionAuditItem) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        border = BorderStroke(1.dp, SurfaceBorderSubtle)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (audit.appsCount > 0) SurfaceCardElevated else StatusProtectedGreenBg
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = when (audit.category) {
                        // Each listed category maps to its own icon. The fine, coarse and
                        // background location categories share the location pin, and every
                        // category not named here falls back to the shared-folder icon.
                        PermissionCategory.CAMERA -> Icons.Default.CameraAlt
                        PermissionCategory.MICROPHONE -> Icons.Default.Mic
                        PermissionCategory.LOCATION_FINE,
                        PermissionCategory.LOCATION_COARSE,
                        PermissionCategory.LOCATION_BACKGROUND -> Icons.Default.LocationOn
                        PermissionCategory.CONTACTS -> Icons.Default.Contacts
                        PermissionCategory.SMS -> Icons.Default.Message
                        PermissionCategory.SYSTEM_ALERT_WINDOW -> Icons.Default.Layers
                        PermissionCategory.ACCESSIBILITY -> Icons.Default.Accessibility
                        else -> Icons.Default.FolderShared
                    },
                    contentDescription = null,
                    tint = if (audit.appsCount > 0) BrightCyan else StatusProtectedGreen,
                    modifier = Modifier.size(20.dp)
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width is left after the 40dp icon tile and
            // 14dp spacer, so long names wrap inside the card instead of pushing the tile out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = audit.permissionName,
                    style = MaterialTheme.typography.labelLarge.copy(
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                )
                // The count is printed as stored, with "app(s)" covering singular and plural
                // alike, and the description follows a bullet separator on the same line.
                Text(
                    text = "${audit.appsCount} app(s) granted • ${audit.description}",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = TextSecondary,
                        fontSize = 11.sp
                    )
                )
            }
        }
    }
}

/**
 * Renders one privacy finding and keeps no state of its own. Dismissing or opening settings only
 * invokes the caller's callbacks, so whether the card disappears or settings open depends entirely
 * on what the caller passes in.
 */
@Composable
fun PrivacyFindingCard(
    finding: PrivacyFinding,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit
) {
    // Border colour by severity: CRITICAL is red, HIGH amber and MEDIUM cyan. Every other severity
    // gets the subtle neutral border, so lower findings blend in with ordinary cards.
    val borderColor = when (finding.severity) {
        PrivacySeverity.CRITICAL -> StatusThreatRed
        PrivacySeverity.HIGH -> StatusWarningAmber
        PrivacySeverity.MEDIUM -> BrightCyan
        else -> SurfaceBorderSubtle
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Row 1: Severity chip and Rule ID
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(CircleShape)
                            .background(
                                color = when (finding.severity) {
                                    // The dot uses the same mapping as the border except that its
                                    // fallback is green instead of the neutral border colour.
                                    PrivacySeverity.CRITICAL -> StatusThreatRed
                                    PrivacySeverity.HIGH -> StatusWarningAmber
                                    PrivacySeverity.MEDIUM -> BrightCyan
                                    else -> StatusProtectedGreen
                                }
                            )
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // severity.name is the enum constant's name, so a HIGH finding reads "[HIGH] "
                    // followed by the category's displayName.
                    Text(
                        text = "[${finding.severity.name}] ${finding.category.displayName}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = when (finding.severity) {
                                // The label colour separates only CRITICAL and HIGH; every other
                                // severity, MEDIUM included, shares cyan.
                                PrivacySeverity.CRITICAL -> StatusThreatRed
                                PrivacySeverity.HIGH -> StatusWarningAmber
                                else -> BrightCyan
                            },
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                // SpaceBetween in the outer row pushes the rule ID to the right edge, opposite the
                // severity label.
                Text(
                    text = finding.ruleId,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = TextMuted,
                        fontSize = 10.sp
                    )
                )
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Row 2: Title and Target App
            Text(
                text = "${finding.title} — ${finding.appName}",
                style = MaterialTheme.typography.titleSmall.copy(
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = finding.packageName,
                style = MaterialTheme.typography.labelSmall.copy(
                    color = TextSecondary,
                    fontSize = 11.sp
                )
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Row 3: Description and Evidence
            Text(
                text = finding.explanation,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextSecondary
                )
            )
            // The evidence block and its spacer are emitted only when evidence exists, so findings
            // without evidence leave no empty gap. Each entry gets its own bulleted line, in list
            // order.
            if (finding.evidence.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                finding.evidence.forEach { evidence ->
                    Text(
                        text = "• Evidence: $evidence",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = TextMuted,
                            fontSize = 11.sp
                        )
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Row 4: Recommendation
            Text(
                text = "Recommendation: ${finding.recommendation}",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextPrimary,
                    fontWeight = FontWeight.Medium
                )
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Row 5: Actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Dismiss sits left of the settings button in an end-aligned row, so both actions
                // hug the right edge with an 8dp gap between them.
                TextButton(onClick = onDismiss) {
                    FindingDismissLabel()
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The settings button uses the elevated surface with a border rather than an
                // accent colour.
                Button(
                    onClick = onOpenSettings,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SurfaceCardElevated
                    ),
                    border = BorderStroke(1.dp, SurfaceBorder)
                ) {
                    FindingSettingsLabel()
                }
            }
        }
    }
}
