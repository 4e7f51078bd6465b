/*
 * Shows each protection module from the view model's state flow as a card, and decides here which
 * cards act as links. A card is a link only when its module is available and its id is in
 * scanningEntryIds. The screen passes the card either onOpenScanCenter or null. The card uses that
 * one nullable value both to enable clicking and to show the "Open Scan Center" line, so the link
 * text and the tap behaviour always agree.
 */
package com.lormeno.security.ui.protection

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.components.ScreenList
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.statusNeutralGray
import com.lormeno.security.ui.theme.statusProtectedGreen
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.textMuted
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/** Entries whose work runs in Scan Center, so tapping them opens it. */
private val scanningEntryIds = setOf("app_risk", "apk_file")

/**
 * The protection modules of [ProtectionViewModel], one card each. An available scanning entry
 * opens Scan Center through [onOpenScanCenter].
 */
@Composable
fun ProtectionScreen(
    viewModel: ProtectionViewModel,
    onOpenScanCenter: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The delegate reads the latest state, and every new emission recomposes the list.
    val uiState by viewModel.uiState.collectAsState()
    ScreenList("Protection", modifier) {
        // Keying by id keeps each card's identity when the list changes. Lazy lists reject
        // duplicate keys at runtime, so two modules sharing an id would fail here.
        items(uiState.items, key = { it.id }) { item ->
            // Readiness is read from the flag, not the free-form status text.
            val opensScanCenter = item.isAvailable && item.id in scanningEntryIds
            // Null means an inert card. For example, an "app_risk" entry whose isAvailable is
            // false gets null, so it has no click and no link text, even though its id is a
            // scanning one.
            ProtectionItemCard(item, if (opensScanCenter) onOpenScanCenter else null)
        }
    }
}

/** One module: title, status, purpose, what it checks and the permission it needs. */
@Composable
private fun ProtectionItemCard(item: ProtectionItem, onClick: (() -> Unit)?) {
    // With enabled false the clickable ignores taps. When it is enabled, onClick is non-null, so
    // the safe call always invokes it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = onClick != null) { onClick?.invoke() },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        border = BorderStroke(1.dp, surfaceBorderSubtle)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row {
                // The title takes the width left over after the status text, so the status stays
                // at the right edge and a long title wraps instead of pushing it out.
                Text(item.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                Spacer(Modifier.width(8.dp))
                Text(
                    item.status,
                    style = MaterialTheme.typography.labelSmall.copy(color = if (item.isEnabled) statusProtectedGreen else statusNeutralGray)
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(item.purpose, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
            Text("Checks: ${item.whatItChecks}", style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
            Text("Requires: ${item.requiredPermissions}", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            // This is the same null test that enables the click, so the link text appears only on
            // cards that respond to a tap.
            if (onClick != null) {
                Spacer(Modifier.height(6.dp))
                Text("Open Scan Center", style = MaterialTheme.typography.labelLarge.copy(color = brightCyan))
            }
        }
    }
}
