/*
 * Draws a settings card for periodic anti-malware scans from the schedule in uiState.scanConfig.
 * It holds no state of its own, so each control only shows the values it is given and passes every
 * user change straight to one of the callbacks. The caller must store each change and pass in a
 * new uiState, or the chips, slider and switches will not move. The cadence chips are always
 * shown. The hour slider and the charging and unmetered switches appear only when the cadence is
 * not MANUAL_ONLY. The run-now button is always shown.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.electricBlue
import com.lormeno.security.ui.theme.electricBlueLight
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * Every callback is invoked on each user interaction, so repeated or unchanged values may arrive;
 * onUpdateScanHour receives integers in 0..23.
 */
@Composable
internal fun ScheduledProtectionItemContent(
    uiState: AutomationUiState,
    onUpdateScanCadence: (ScheduleCadence) -> Unit,
    onUpdateScanHour: (Int) -> Unit,
    onToggleCharging: (Boolean) -> Unit,
    onToggleUnmetered: (Boolean) -> Unit,
    onTriggerScan: () -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title text beside it already names
            // the section.
            Icon(imageVector = Icons.Default.Shield, contentDescription = null, tint = electricBlueLight)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Periodic Anti-Malware Scans", style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        }
        Spacer(modifier = Modifier.height(12.dp))
        
        Text("Frequency", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // A chip is selected when its cadence equals the stored one, so at most one of the
            // three is highlighted; weight(1f) gives the chips equal widths.
            CadenceChip("Manual Only", uiState.scanConfig.cadence == ScheduleCadence.MANUAL_ONLY, { onUpdateScanCadence(ScheduleCadence.MANUAL_ONLY) }, Modifier.weight(1f))
            CadenceChip("Daily", uiState.scanConfig.cadence == ScheduleCadence.DAILY, { onUpdateScanCadence(ScheduleCadence.DAILY) }, Modifier.weight(1f))
            CadenceChip("Weekly", uiState.scanConfig.cadence == ScheduleCadence.WEEKLY, { onUpdateScanCadence(ScheduleCadence.WEEKLY) }, Modifier.weight(1f))
        }
        
        // Hiding these controls does not clear the stored hour or the two requirements, so
        // switching from Manual Only back to Daily shows the earlier values again.
        if (uiState.scanConfig.cadence != ScheduleCadence.MANUAL_ONLY) {
            Spacer(modifier = Modifier.height(14.dp))
            // The hour is shown without zero padding, so 7 appears as "7:00". On the slider below,
            // 22 steps between the two ends of 0..23 give 24 stop positions. onValueChange fires
            // repeatedly while dragging, and toInt truncates rather than rounds.
            Text("Target Time Window: ${uiState.scanConfig.preferredHourOfDay}:00 (Approximate)", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
            // One step per hour of the day
            Slider(
                value = uiState.scanConfig.preferredHourOfDay.toFloat(),
                onValueChange = { onUpdateScanHour(it.toInt()) },
                valueRange = 0f..23f,
                steps = 22,
                colors = SliderDefaults.colors(thumbColor = brightCyan, activeTrackColor = electricBlue)
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Require Device Charging", color = textPrimary, fontSize = 14.sp)
                // The new checked value goes directly to onToggleCharging, and the switch only
                // changes once requiresCharging is updated in uiState.
                Switch(checked = uiState.scanConfig.requiresCharging, onCheckedChange = onToggleCharging, colors = SwitchDefaults.colors(checkedThumbColor = brightCyan))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Require Unmetered Wi-Fi", color = textPrimary, fontSize = 14.sp)
                // Works the same way as the charging switch, but reads and reports
                // requiresUnmeteredNetwork.
                Switch(checked = uiState.scanConfig.requiresUnmeteredNetwork, onCheckedChange = onToggleUnmetered, colors = SwitchDefaults.colors(checkedThumbColor = brightCyan))
            }
        }
        
        Spacer(modifier = Modifier.height(12.dp))
        // The button is shown in every cadence, including Manual Only. It calls onTriggerScan
        // without checking the charging or network settings.
        Button(
            onClick = onTriggerScan,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = electricBlue),
            shape = RoundedCornerShape(8.dp)
        ) {
            Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Run Security Scan Now")
        }
    }
}
