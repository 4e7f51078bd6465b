/*
 * Wraps the scan result rows in a full-width, rounded, bordered card that uses the theme's surface
 * colours. The summary and optional digest are passed unchanged to ScanResultCardContent, which
 * draws the rows inside it.
 */
package com.lormeno.security.ui.scan

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lormeno.security.domain.model.ScanSummary
import com.lormeno.security.ui.theme.surfaceBorder
import com.lormeno.security.ui.theme.surfaceCard

@Composable
fun ScanResultCardItem(summary: ScanSummary, sha256: String?) {
    // Card's content lambda supplies the ColumnScope that ScanResultCardContent needs as its
    // receiver.
    Card(
        modifier  = Modifier.fillMaxWidth(),
        shape     = RoundedCornerShape(16.dp),
        colors    = CardDefaults.cardColors(containerColor = surfaceCard),
        border    = BorderStroke(1.dp, surfaceBorder),
    ) { ScanResultCardContent(summary, sha256) }
}
