/*
 * Draws the privacy-audit scheduling section: a locked-icon header, two cadence chips and a button
 * that starts a check. The composable holds no state of its own, so each recomposition works out
 * which chip is selected from uiState.privacyConfig.cadence. Taps are only passed up through the
 * two callbacks, and the highlight moves only after the caller updates uiState.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.ui.theme.cyanMuted
import com.lormeno.security.ui.theme.textPrimary

/**
 * Because the receiver is ColumnScope, this can only be called from inside a Column's content
 * lambda.
 */
@Composable
internal fun ColumnScope.ScheduledPrivacyContent(
    onTriggerPrivacy: () -> Unit,
    uiState: AutomationUiState,
    onUpdatePrivacyCadence: (ScheduleCadence) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null description leaves the icon out of accessibility services, so the title text
            // alone names the section.
            Icon(Icons.Default.Lock, contentDescription = null, tint = cyanMuted)
            Spacer(Modifier.width(8.dp))
            Text(
                "Periodic Privacy Audits",
                style = MaterialTheme.typography.titleSmall.copy(
                    color = textPrimary,
                    fontWeight = FontWeight.Bold
                )
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Selection is an equality test against the stored cadence, so if it holds any other
            // value neither chip shows as selected.
            CadenceChip(
                label = "Manual Only",
                selected = uiState.privacyConfig.cadence == ScheduleCadence.MANUAL_ONLY,
                onClick = { onUpdatePrivacyCadence(ScheduleCadence.MANUAL_ONLY) },
                modifier = Modifier.weight(1f)
            )
            CadenceChip(
                label = "Weekly",
                selected = uiState.privacyConfig.cadence == ScheduleCadence.WEEKLY,
                onClick = { onUpdatePrivacyCadence(ScheduleCadence.WEEKLY) },
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(12.dp))
        // The button is never disabled, so a check can run under either cadence.
        OutlinedButton(
            onClick = onTriggerPrivacy,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("Run Privacy Check")
        }
    }
}
