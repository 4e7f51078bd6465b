/*
 * Renders Scan Center as a Scaffold with its own back bar above a LazyColumn whose items depend on
 * the current ScanStage. Each stage adds its items through a LazyListScope extension that reads
 * ScanUiState and calls back into ScanViewModel. The screen never sets the stage itself. It calls
 * view-model methods such as startScan, scanSelectedFile, showHistory and resetToSelection, then
 * redraws when the state flow emits. A single-file scan starts from the platform document picker:
 * the screen looks up the document's name and size, opens a stream and hands all three to the view
 * model.
 */
package com.lormeno.security.ui.scan

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.domain.model.ScanFinding
import com.lormeno.security.domain.model.ScanSummary
import com.lormeno.security.domain.model.Verdict
import com.lormeno.security.ui.components.SectionCard
import com.lormeno.security.ui.components.ResultRow
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.midnightNavy
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusThreatRed
import com.lormeno.security.ui.theme.statusWarningAmber
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/** The scan types the device scan offers; any type other than Quick Scan takes in system apps. */
private val deviceScanTypes = listOf("Quick Scan", "Full Device Scan")

/**
 * Scan Center: one page per [ScanStage]. onBack comes last so a caller's trailing lambda lands on it.
 */
@Composable
fun ScanScreen(viewModel: ScanViewModel, modifier: Modifier = Modifier, onBack: () -> Unit) {
    // Every emission of the view model's state recomposes the screen, which picks the stage branch
    // again.
    val uiState by viewModel.uiState.collectAsState()
    // The context is captured during composition because the picker callback runs later and needs
    // its content resolver.
    val context = LocalContext.current
    // The platform's document picker; a dismissed picker returns null and starts nothing.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Name and size come from the document provider; a provider that lists neither leaves
        // the URI's last segment and an unknown size (0), which only costs the progress fraction.
        var name = uri.lastPathSegment ?: "selected file"
        // A size of 0 means unknown; it flows into scanSelectedFile unchanged.
        var size = 0L
        // The projection order fixes the column indexes read below: 0 is DISPLAY_NAME and 1 is
        // SIZE. If the query returns null, the defaults stand, and use closes the cursor either
        // way.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // A null display name keeps the fallback chosen above.
                name = c.getString(0) ?: name
                // Reading SIZE only when it is not null leaves the size at 0 for providers that do
                // not report it.
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        // If the resolver cannot open the URI, no scan starts and nothing is shown. The screen
        // keeps no reference to the stream and never closes it.
        context.contentResolver.openInputStream(uri)?.let { viewModel.scanSelectedFile(it, name, size) }
    }

    // The top bar is a plain Row rather than a Material app bar. Applying innerPadding to the list
    // keeps the first card from sitting under it.
    Scaffold(
        modifier = modifier,
        containerColor = midnightNavy,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(midnightNavy).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow calls only the caller's onBack and no view-model method, so the scan
                // stage stays as it was.
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                }
                Spacer(Modifier.width(8.dp))
                Text("Scan Center", style = MaterialTheme.typography.titleLarge.copy(color = textPrimary, fontWeight = FontWeight.Bold))
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This when is a statement over ScanStage with no else branch, so every stage must
            // have a branch here for the code to compile.
            when (uiState.currentStage) {
                ScanStage.SELECTION -> selectionItems(uiState, viewModel) { filePicker.launch(arrayOf("*/*")) }
                ScanStage.SCANNING -> scanningItems(uiState, viewModel)
                ScanStage.COMPLETED -> completedItems(uiState, viewModel)
                ScanStage.HISTORY -> historyItems(uiState, viewModel)
            }
        }
    }
}

/** Scan type, start, file scan, history and the threat definitions with their update check. */
private fun LazyListScope.selectionItems(uiState: ScanUiState, viewModel: ScanViewModel, onPickFile: () -> Unit) {
    // The radio rows, Start, file scan and history buttons share one card. Start uses whichever
    // type is currently selected in the state.
    item {
        SectionCard {
            deviceScanTypes.forEach { type ->
                // The whole row is the radio target, so tapping the label selects the type too.
                Row(
                    modifier = Modifier.fillMaxWidth().selectable(selected = uiState.selectedScanType == type, role = Role.RadioButton) { viewModel.selectScanType(type) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onClick makes the radio button only a visual. The selectable Row
                    // handles the tap, so the button and the row cannot both react.
                    RadioButton(selected = uiState.selectedScanType == type, onClick = null)
                    Text(type, color = textPrimary)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Start Scan is a filled button and the other two actions are outlined ones.
            // ScanActionButton's colour defaults to electricBlue.
            ScanActionButton("Start Scan") { viewModel.startScan() }
            OutlinedButton(onClick = onPickFile, modifier = Modifier.fillMaxWidth()) { Text("Scan a File", color = brightCyan) }
            OutlinedButton(onClick = viewModel::showHistory, modifier = Modifier.fillMaxWidth()) { Text("Scan History", color = brightCyan) }
        }
    }
    item {
        SectionCard {
            Text("Threat Definitions", style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(8.dp))
            // The "v" prefix is added here, so threatDbVersion holds the bare version.
            ResultRow("Version", "v${uiState.threatDbVersion}")
            ResultRow("Indicators", "${uiState.threatIndicatorCount}")
            ResultRow("Status", uiState.threatFeedStatus.displayTitle)
            // The message is the repository's last error when there is one, else the status again.
            if (uiState.updateStatusMessage.isNotEmpty() && uiState.updateStatusMessage != uiState.threatFeedStatus.displayTitle) {
                // Amber text shows only when the message is non-empty and says something other
                // than the status row just above it.
                Text(uiState.updateStatusMessage, style = MaterialTheme.typography.bodySmall.copy(color = statusWarningAmber))
            }
            Spacer(Modifier.height(8.dp))
            // Disabled while the repository is busy, so a second check is not queued behind the first.
            OutlinedButton(onClick = { viewModel.checkForThreatFeedUpdates() }, enabled = !uiState.isUpdatingDefinitions, modifier = Modifier.fillMaxWidth()) {
                Text("Check for Updates", color = brightCyan)
            }
        }
    }
    // serviceMessage is the last item and is shown as it is, even when empty.
    item { Text(uiState.serviceMessage, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary)) }
}

/** Progress, the item being inspected and cancel, which returns to selection without a summary. */
private fun LazyListScope.scanningItems(uiState: ScanUiState, viewModel: ScanViewModel) {
    item {
        SectionCard {
            Text(uiState.selectedScanType, style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(12.dp))
            // The lambda reads overallProgress at draw time. The indicator expects a fraction from
            // 0 to 1, so 0.25 fills a quarter of the bar.
            LinearProgressIndicator(progress = { uiState.overallProgress }, modifier = Modifier.fillMaxWidth(), color = brightCyan)
            Spacer(Modifier.height(8.dp))
            Text(uiState.scanProgressMessage, color = textSecondary)
            Text("${uiState.checksCompleted} checked", color = textSecondary)
            Spacer(Modifier.height(12.dp))
            // Cancel, Done and Back to Scan Center all call resetToSelection. The screen has no
            // separate cancel path.
            ScanActionButton("Cancel", statusThreatRed, viewModel::resetToSelection)
        }
    }
}

/** The summary card (with the file's digest when a file was scanned), each finding, and done. */
private fun LazyListScope.completedItems(uiState: ScanUiState, viewModel: ScanViewModel) {
    // Without a summary, the completed stage adds no items at all, including no Done button, and
    // only the top bar's back arrow remains.
    val summary = uiState.completedSummary ?: return
    item { VerdictLine(summary) }
    // The digest is null when there is no last engine result; the card receives the nullable
    // value.
    item { ScanResultCardItem(summary, uiState.lastEngineResult?.sha256) }
    // Findings have no key, so they are identified by position.
    items(summary.findings) { FindingCard(it) }
    item { ScanDoneButtonItem(onDone = viewModel::resetToSelection) }
}

/** Past summaries, newest first. */
private fun LazyListScope.historyItems(uiState: ScanUiState, viewModel: ScanViewModel) {
    item { Text("Scan History", style = MaterialTheme.typography.titleMedium.copy(color = textPrimary, fontWeight = FontWeight.SemiBold)) }
    // The empty-history note and the items call never both add rows, because items over an empty
    // list adds nothing.
    if (uiState.scanHistory.isEmpty()) item { Text("No scans yet.", color = textSecondary) }
    items(uiState.scanHistory) { summary ->
        SectionCard {
            // completedAt is printed through its string form, with no formatting here.
            Text("${summary.scanType} · ${summary.completedAt}", color = textPrimary, fontWeight = FontWeight.SemiBold)
            VerdictLine(summary)
            Text("${summary.itemsChecked} checked · ${summary.findings.size} findings", color = textSecondary)
        }
    }
    // Leaving history uses the same reset as Cancel and Done.
    item { ScanActionButton("Back to Scan Center", onClick = viewModel::resetToSelection) }
}

/**
 * Each finding shows its verdict and severity on one line, in the colour verdictColor gives that
 * verdict, and its remediation guidance in cyan.
 */
@Composable
private fun FindingCard(finding: ScanFinding) {
    SectionCard {
        Text(finding.targetName, color = textPrimary, fontWeight = FontWeight.SemiBold)
        Text("${finding.verdict.displayName} · ${finding.severity}", color = verdictColor(finding.verdict))
        Text(finding.details, color = textSecondary)
        Text(finding.remediationGuidance, color = brightCyan)
    }
}

/**
 * Shared by the completed summary and each history entry, so both colour a verdict the same way.
 */
@Composable
private fun VerdictLine(summary: ScanSummary) {
    Text(summary.verdict.displayName, color = verdictColor(summary.verdict), fontWeight = FontWeight.Bold)
}

/** Green for a clean result, red for the two threat verdicts, amber for the rest. */
private fun verdictColor(verdict: Verdict) = when (verdict) {
    // Only NO_KNOWN_THREAT_DETECTED is green. For example, HIGH_RISK maps to red, and any verdict
    // not named here falls to amber.
    Verdict.NO_KNOWN_THREAT_DETECTED -> statusProtectedGreen
    Verdict.CONFIRMED_MALICIOUS, Verdict.HIGH_RISK -> statusThreatRed
    else -> statusWarningAmber
}

/**
 * onClick comes last so callers can pass a trailing lambda, and the colour defaults to
 * electricBlue. Cancel overrides it with statusThreatRed.
 */
@Composable
private fun ScanActionButton(label: String, color: Color = electricBlue, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(48.dp), colors = ButtonDefaults.buttonColors(containerColor = color)) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}
