/*
 * Renders the automation control screen from one AutomationViewModel. The screen collects the view
 * model's uiState and passes slices of it, together with lambdas that call view-model methods,
 * down to three tab composables. None of the controls keep their own state: a tap only calls back
 * into the view model, and the display changes only when a new uiState is published. The selected
 * tab index is part of that state too. It is set with selectTab and read by a when block that
 * shows the scheduling, notification or history tab. A one-shot userNotice string is shown as a
 * snackbar and then cleared, and the history cards share one remembered date formatter.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.automation.SecurityEvent
import com.lormeno.security.automation.SecurityEventSeverity
import com.lormeno.security.automation.SecurityTaskRecord
import com.lormeno.security.automation.SecurityTaskStatus
import com.lormeno.security.ui.theme.midnightNavy
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.surfaceCardElevated
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary
import com.lormeno.security.ui.theme.textMuted
import com.lormeno.security.ui.theme.statusThreatRed
import com.lormeno.security.ui.theme.statusThreatRedBg
import com.lormeno.security.ui.theme.statusWarningAmber
import com.lormeno.security.ui.theme.statusWarningAmberBg
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.statusProtectedGreenBg
import com.lormeno.security.ui.theme.statusCheckingBlue

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Automated Protection & Scheduled Tasks Control Center.
 *
 * Provides controls for:
 * - Scheduled home protection scans.
 * - Background app-permission reviews.
 * - Threat/change notification rules.
 * - Visual history and status of automated background work.
 */
@Composable
fun AutomationScreen(
    viewModel: AutomationViewModel,
    onBack: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // collectAsState subscribes to the view model's state and recomposes the screen on each new
    // AutomationUiState. Everything below reads from this one value, so no part of the screen can
    // show a mix of old and new state.
    val uiState by viewModel.uiState.collectAsState()
    // remember keeps the same SnackbarHostState across recompositions, so a snackbar that is
    // showing survives every uiState change that does not restart the effect below.
    val snackbarHostState = remember { SnackbarHostState() }

    // Show user notice if present
    LaunchedEffect(uiState.userNotice) {
        // The effect restarts only when userNotice changes. showSnackbar suspends until the
        // snackbar is dismissed or times out, so dismissNotice runs only after the message is
        // gone. If the notice changes first, this effect is cancelled while suspended and skips
        // dismissNotice for the old text, and the new run shows the new notice. A null notice does
        // nothing.
        uiState.userNotice?.let {
            snackbarHostState.showSnackbar(it)
            // The notice is cleared after it is shown. If it stayed set, posting the same text
            // again would not change the effect key and would not show a second time.
            viewModel.dismissNotice()
        }
    }

    // The Scaffold provides the top bar, the snackbar host and the inner padding. The content
    // column applies that padding, so the tabs start below the bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(midnightNavy)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onBack defaults to an empty lambda, so the arrow does nothing unless the caller
                // passes a handler.
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                }
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        "Automated Protection",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = textPrimary, fontWeight = FontWeight.Bold
                        )
                    )
                    Text(
                        "Scheduled Tasks & Notification Rules",
                        style = MaterialTheme.typography.bodySmall.copy(color = textSecondary)
                    )
                }
            }
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        containerColor = midnightNavy
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Tab Row
            TabRow(
                selectedTabIndex = uiState.selectedTab,
                containerColor = surfaceCard,
                contentColor = brightCyan,
                divider = {}
            ) {
                // The indexes 0, 1 and 2 used by these tabs must match the branches of the when
                // block below. selectTab only reports the tap, and a tab is marked as selected
                // only once the stored index equals its own.
                Tab(
                    selected = uiState.selectedTab == 0,
                    onClick = { viewModel.selectTab(0) },
                    text = { Text("Scheduled") }
                )
                Tab(
                    selected = uiState.selectedTab == 1,
                    onClick = { viewModel.selectTab(1) },
                    text = { Text("Notifications") }
                )
                Tab(
                    selected = uiState.selectedTab == 2,
                    onClick = { viewModel.selectTab(2) },
                    text = { Text("History") }
                )
            }

            // An index outside 0..2 matches no branch. In that case the screen draws the tab row
            // with nothing beneath it.
            when (uiState.selectedTab) {
                0 -> {
                    // Each lambda forwards exactly one value or one action to one view-model
                    // method. The scheduling tab therefore never changes configuration itself.
                    ScheduledProtectionTab(
                        uiState = uiState,
                        onUpdateScanCadence = { viewModel.updateScanCadence(it) },
                        onUpdateScanHour = { viewModel.updateScanPreferredHour(it) },
                        onToggleCharging = { viewModel.toggleScanChargingRequirement(it) },
                        onToggleUnmetered = { viewModel.toggleScanUnmeteredRequirement(it) },
                        onUpdatePrivacyCadence = { viewModel.updatePrivacyCadence(it) },
                        onTriggerScan = { viewModel.triggerImmediateScan() },
                        onTriggerPrivacy = { viewModel.triggerImmediatePrivacyAssessment() }
                    )
                }
                1 -> {
                    // The notification tab sends a function with a NotificationPreferences
                    // receiver rather than a finished object. Each toggle can then describe only
                    // the field it changes, and the view model receives that function to apply.
                    NotificationPolicyTab(
                        uiState = uiState,
                        onUpdatePrefs = { viewModel.updateNotificationPreferences(it) }
                    )
                }
                2 -> {
                    // Dismissed events are filtered out here, before the history tab sees them, so
                    // the event count in its heading leaves them out. Task records are passed
                    // through unfiltered.
                    TaskHistoryTab(
                        records = uiState.taskRecords,
                        events = uiState.securityEvents.filterNot { it.isDismissed },
                        onClearHistory = { viewModel.clearHistory() },
                        onMarkRead = { viewModel.markEventRead(it) },
                        onDismiss = { viewModel.dismissEvent(it) }
                    )
                }
            }
        }
    }
}

// ─── Scheduled Protection Tab ───────────────────────────────────────────────

@Composable
private fun ScheduledProtectionTab(
    uiState: AutomationUiState,
    onUpdateScanCadence: (ScheduleCadence) -> Unit,
    onUpdateScanHour: (Int) -> Unit,
    onToggleCharging: (Boolean) -> Unit,
    onToggleUnmetered: (Boolean) -> Unit,
    onUpdatePrivacyCadence: (ScheduleCadence) -> Unit,
    onTriggerScan: () -> Unit,
    onTriggerPrivacy: () -> Unit
) {
    // This lazy column holds two cards, one per schedule, and a trailing spacer item. Every value
    // in it comes from uiState.scanConfig or uiState.privacyConfig.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Home Security Scan Schedule
        item {
            // The scan card groups three settings: the cadence chips, the preferred hour, and the
            // charging and Wi-Fi constraint switches. It ends with a button that starts a run at
            // once.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Outlined.Security,
                            contentDescription = null,
                            tint = brightCyan,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Automated Home Security Scans",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Execute home network WiFi checks, router scans, and post-quantum key audits automatically in background.",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))

                    // Cadence Selector
                    Text("Scan Frequency", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // A chip is highlighted only when the stored scan cadence equals one of
                        // these three values, which between them cover every ScheduleCadence.
                        val scanOptions = listOf(
                            ScheduleCadence.DAILY to "Every 24h",
                            ScheduleCadence.WEEKLY to "Weekly",
                            ScheduleCadence.MANUAL_ONLY to "Manual Only"
                        )
                        // Every chip gets `weight(1f)`, so the three scan chips share the row width
                        // equally.
                        scanOptions.forEach { (cadence, label) ->
                            CadenceChip(
                                label = label,
                                selected = uiState.scanConfig.cadence == cadence,
                                onClick = { onUpdateScanCadence(cadence) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))

                    // Preferred Hour
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Preferred Scan Hour (24h):", color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        
                        // The plus button only moves the hour forward and wraps with the modulo.
                        // For example, (23 + 1) % 24 = 0 and (9 + 1) % 24 = 10, so reaching an
                        // earlier hour means cycling past midnight. Starting from any hour in
                        // 0..23, the result stays in 0..23.
                        IconButton(onClick = {
                            val newHour = (uiState.scanConfig.preferredHourOfDay + 1) % 24
                            onUpdateScanHour(newHour)
                        }) {
                            Icon(Icons.Outlined.AddCircle, null, tint = brightCyan)
                        }
                        // The hour is printed without zero padding, so 7 shows as 7:00 and 17 as
                        // 17:00. The fixed 40dp width holds the label's space steady as the number
                        // of digits changes.
                        Text(
                            "${uiState.scanConfig.preferredHourOfDay}:00",
                            color = textPrimary,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.width(40.dp)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    // The divider separates the scheduling choices above from the battery and data
                    // constraints below it.
                    Divider(color = surfaceCardElevated, thickness = 1.dp)
                    Spacer(Modifier.height(12.dp))

                    // Constraints
                    Text("Conserve Battery & Data", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Wait until device is charging",
                            color = textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // The switch is controlled. It shows `requiresCharging` from state, so
                        // a flip sticks only if the view model publishes the new value, and
                        // otherwise it snaps back.
                        Switch(
                            checked = uiState.scanConfig.requiresCharging,
                            onCheckedChange = onToggleCharging,
                            colors = SwitchDefaults.colors(checkedThumbColor = brightCyan)
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Wait for unmetered (Wi-Fi) network",
                            color = textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Controlled in the same way, this switch reflects `requiresUnmeteredNetwork`
                        // from state.
                        Switch(
                            checked = uiState.scanConfig.requiresUnmeteredNetwork,
                            onCheckedChange = onToggleUnmetered,
                            colors = SwitchDefaults.colors(checkedThumbColor = brightCyan)
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    // The click is not gated here by the chosen cadence or by the charging and
                    // Wi-Fi switches. onTriggerScan is called whatever those settings are.
                    Button(
                        onClick = onTriggerScan,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = electricBlue)
                    ) {
                        Icon(Icons.Outlined.PlayArrow, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Start Immediate Scheduled Scan")
                    }
                }
            }
        }

        // Privacy Assessment Schedule
        item {
            // The privacy card offers only a cadence choice and an immediate run. Unlike the scan
            // card, it has no preferred hour and no constraint switches.
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Outlined.VerifiedUser,
                            contentDescription = null,
                            tint = brightCyan,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "Background Permission Assessments",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Run authorization reviews in the background, carefully tacking privilege changes since last audit.",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))

                    Text("Review Frequency", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // This list has a different set from the scan list. A stored privacy
                        // cadence outside these two, such as `DAILY`, leaves every chip
                        // unselected.
                        val privacyOptions = listOf(
                            ScheduleCadence.WEEKLY to "Weekly",
                            ScheduleCadence.MANUAL_ONLY to "Manual Only"
                        )
                        // The two privacy chips also split the row equally.
                        privacyOptions.forEach { (cadence, label) ->
                            CadenceChip(
                                label = label,
                                selected = uiState.privacyConfig.cadence == cadence,
                                onClick = { onUpdatePrivacyCadence(cadence) },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // Like the scan button, this one triggers an audit whatever privacy cadence is
                    // selected, including Manual Only.
                    Button(
                        onClick = onTriggerPrivacy,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = electricBlue)
                    ) {
                        Icon(Icons.Outlined.PlayArrow, null)
                        Spacer(Modifier.width(8.dp))
                        Text("Start Immediate Permission Audit")
                    }
                }
            }
        }

        // The trailing spacer leaves room after the last card at the end of the scroll.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * CadenceChip draws one selectable segment. When selected, it is an electricBlue rounded box with
 * bold white text. Otherwise it uses the elevated surface with secondary text. It keeps no
 * selection of its own: the caller decides selected, and the modifier passed in sets its width.
 * clip comes before background and clickable, so both the fill and the touch ripple follow the
 * rounded corners. padding comes after clickable, so the padded area is part of the touch target.
 */
@Composable
internal fun CadenceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) electricBlue else surfaceCardElevated)
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only the text colour and font weight change with selection, while the font size stays at
        // 12sp. Selected and unselected chips therefore keep the same height.
        Text(
            text = label,
            color = if (selected) Color.White else textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// ─── Notifications Rules Tab ────────────────────────────────────────────────

@Composable
private fun NotificationPolicyTab(
    uiState: AutomationUiState,
    onUpdatePrefs: (NotificationPreferences.() -> NotificationPreferences) -> Unit
) {
    // All toggles in this tab read from this one snapshot of the preferences.
    val prefs = uiState.notificationPrefs
    // Both items receive the same prefs snapshot and the same onUpdatePrefs callback, and each
    // item is one LazyColumn entry. Neither item can see a change until a new uiState arrives.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { NotificationChannelsItem(prefs, onUpdatePrefs) }
        item { LockScreenPrivacyItem(prefs, onUpdatePrefs) }
    }
}

/**
 * PreferenceToggleItem lays out one labelled switch. The title and subtitle column takes the
 * remaining width through weight(1f), so long text wraps instead of pushing the switch out of the
 * row. checked comes only from the caller, so a flip appears only after the caller's state changes
 * and the new value is passed back in.
 */
@Composable
internal fun PreferenceToggleItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = brightCyan)
        )
    }
}

// ─── History Log & Events Tab ───────────────────────────────────────────────

@Composable
private fun TaskHistoryTab(
    records: List<SecurityTaskRecord>,
    events: List<SecurityEvent>,
    onClearHistory: () -> Unit,
    onMarkRead: (String) -> Unit,
    onDismiss: (String) -> Unit
) {
    // remember creates the formatter once while this tab stays in composition, and the same
    // instance is passed to every card. The pattern gives an abbreviated month, a two-digit day
    // and 24-hour time, with no year. The default locale is read once at creation, and formatting
    // uses the default time zone.
    val dateFormat = remember { SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Task History Records
        item {
            // The header row gives the title weight(1f), which pushes the optional Clear Log
            // button to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Background Task History",
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Clear Log appears only when there are records, so clearHistory is never offered
                // for an empty log.
                if (records.isNotEmpty()) {
                    TextButton(onClick = onClearHistory) {
                        Text("Clear Log", color = statusThreatRed)
                    }
                }
            }
        }

        // Each section becomes either one placeholder item or one item per entry. Both the records
        // section and the events section therefore always show a heading and a body.
        if (records.isEmpty()) {
            item {
                Text(
                    "No background execution logs recorded yet. Enable scans to populate history.",
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        } else {
            // No key is given, so record rows are tracked by their position in the list.
            items(records) { record ->
                TaskRecordCard(record, dateFormat)
            }
        }

        item {
            Spacer(Modifier.height(8.dp))
            // The count is the size of the list passed in. That list excludes dismissed events,
            // but read events are still counted.
            Text(
                "Active Security & Automated Remediation Events (${events.size})",
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        if (events.isEmpty()) {
            item {
                Text(
                    "No pending events. Background automation integrates and logs all threat matches, app changes, and auto-remediations here.",
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        } else {
            // Each card's callbacks capture that event's eventId. The view model is told which
            // event to change by its id, not by its position in the list.
            items(events) { event ->
                SecurityEventCard(
                    event = event,
                    dateFormat = dateFormat,
                    onMarkRead = { onMarkRead(event.eventId) },
                    onDismiss = { onDismiss(event.eventId) }
                )
            }
        }
    }
}

@Composable
private fun TaskRecordCard(record: SecurityTaskRecord, dateFormat: SimpleDateFormat) {
    // TaskRecordCard shows one record with a title line and a status badge, then a time line and
    // the optional summary and failure texts.
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title joins taskType in its string form with the cadence enum's name. A
                // WEEKLY record, for example, ends with "(WEEKLY)".
                Text(
                    text = "${record.taskType} (${record.cadence.name})",
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                TaskStatusBadge(record.status)
            }
            Spacer(Modifier.height(6.dp))
            // The actual start time is shown when present. Otherwise the scheduled window start is
            // shown.
            val timeStr = if (record.actualStartEpochMs != null) {
                "Started: ${dateFormat.format(Date(record.actualStartEpochMs))}"
            } else {
                "Window: ${dateFormat.format(Date(record.scheduledWindowStartEpochMs))}"
            }
            Text(timeStr, color = textMuted, fontSize = 11.sp)
            // resultSummary and failureReason are each optional. A null value leaves out both its
            // text and the spacer above it, and a record with both set shows both.
            record.resultSummary?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = textSecondary, fontSize = 12.sp)
            }
            record.failureReason?.let {
                Spacer(Modifier.height(4.dp))
                Text("Reason: $it", color = statusThreatRed, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun TaskStatusBadge(status: SecurityTaskStatus) {
    // Each status maps to a background and text colour pair, which is destructured here. This when
    // is an expression over an enum and has no else, so it must list every SecurityTaskStatus
    // value. A new status does not compile until it is placed here. Amber is shared by partial
    // success, deferral and retry. The neutral elevated surface is shared by scheduled, enqueued,
    // cancelled and unavailable.
    val (bgColor, textColor) = when (status) {
        SecurityTaskStatus.SUCCEEDED -> Pair(statusProtectedGreenBg, statusProtectedGreen)
        SecurityTaskStatus.SUCCEEDED_WITH_LIMITATIONS -> Pair(statusWarningAmberBg, statusWarningAmber)
        SecurityTaskStatus.RUNNING -> Pair(surfaceCardElevated, brightCyan)
        SecurityTaskStatus.SCHEDULED, SecurityTaskStatus.ENQUEUED -> Pair(surfaceCardElevated, textSecondary)
        SecurityTaskStatus.DEFERRED, SecurityTaskStatus.RETRYING -> Pair(statusWarningAmberBg, statusWarningAmber)
        SecurityTaskStatus.FAILED -> Pair(statusThreatRedBg, statusThreatRed)
        SecurityTaskStatus.CANCELLED, SecurityTaskStatus.UNAVAILABLE -> Pair(surfaceCardElevated, textMuted)
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        // The badge shows the raw enum name, underscores included, such as
        // SUCCEEDED_WITH_LIMITATIONS.
        Text(status.name, color = textColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SecurityEventCard(
    event: SecurityEvent,
    dateFormat: SimpleDateFormat,
    onMarkRead: () -> Unit,
    onDismiss: () -> Unit
) {
    // This when also covers every severity with no else. LOW and INFO both map to green, so the
    // dot alone cannot tell them apart.
    val color = when (event.severity) {
        SecurityEventSeverity.CRITICAL -> statusThreatRed
        SecurityEventSeverity.HIGH -> statusWarningAmber
        SecurityEventSeverity.MEDIUM -> statusCheckingBlue
        SecurityEventSeverity.LOW, SecurityEventSeverity.INFO -> statusProtectedGreen
    }

    // Unread events use the elevated surface and read ones use the plain card colour. Together
    // with the Mark read button, the background is how an unread event is marked.
    Card(
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = if (event.isRead) surfaceCard else surfaceCardElevated),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot is an 8dp circle filled with the severity colour chosen above. It is
                    // the only place on the card where severity shows.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(color)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = event.eventType.displayName,
                        color = textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The event time uses the shared formatter, so it has the same month, day and hour
                // layout as the task records.
                Text(
                    text = dateFormat.format(Date(event.timestampEpochMs)),
                    color = textMuted,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(event.summary, color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            // recommendedAction is printed as given, after an "Action:" prefix, in cyan to set it
            // apart from the summary.
            Text("Action: ${event.recommendedAction}", color = brightCyan, fontSize = 11.sp)
            
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mark read appears only while the event is unread. Once markEventRead leads to
                // new state with isRead true, the button disappears and the card background
                // changes. Dismiss is always shown, and a dismissed event leaves the list through
                // the screen's filter.
                if (!event.isRead) {
                    TextButton(onClick = onMarkRead) {
                        Text("Mark read")
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text("Dismiss")
                }
            }
        }
    }
}
