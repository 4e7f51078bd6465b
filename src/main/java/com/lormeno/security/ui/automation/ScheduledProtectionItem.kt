/*
 * Wraps the scan schedule settings in a rounded card for a lazy list item. It forwards the UI
 * state and five callbacks (hour, cadence, charging, unmetered, manual trigger) to
 * ScheduledProtectionItemContent without handling any of them itself.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.ui.theme.surfaceCard

/**
 * Card of the scheduled protection tab holding the scan schedule settings.
 */
@Composable
fun LazyItemScope.ScheduledProtectionItem(
    uiState: AutomationUiState,
    onUpdateScanHour: (Int) -> Unit,
    onTriggerScan: () -> Unit,
    onUpdateScanCadence: (ScheduleCadence) -> Unit,
    onToggleCharging: (Boolean) -> Unit,
    onToggleUnmetered: (Boolean) -> Unit
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = surfaceCard
        )
    ) {
        // Arguments are positional and in a different order from this function's parameters, so
        // any edit must follow ScheduledProtectionItemContent's signature; the two (Boolean) ->
        // Unit toggles could be swapped without a type error.
        ScheduledProtectionItemContent(uiState, onUpdateScanCadence, onUpdateScanHour, onToggleCharging, onToggleUnmetered, onTriggerScan)
    }
}
