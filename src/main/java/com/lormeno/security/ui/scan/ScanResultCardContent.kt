/*
 * Lays out the body of a scan result card as labelled rows taken from a ScanSummary, separated by
 * subtle dividers. An optional SHA-256 digest is shown after them. The function only places values
 * on screen and holds no state, so it recomposes from whatever summary and digest it is given.
 */
package com.lormeno.security.ui.scan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lormeno.security.domain.model.ScanSummary
import com.lormeno.security.ui.components.ResultRow
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.textSecondary

/**
 * Declared on ColumnScope, so it can only be called inside a column's content, such as the Card
 * content in ScanResultCardItem; layout is still done by the inner Column.
 */
@Composable
fun ColumnScope.ScanResultCardContent(summary: ScanSummary, sha256: String?) {
    // The 18 dp padding insets every row and divider from the card's edges.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        ResultRow("Scan Mode",         summary.scanType)
        Divider(modifier = Modifier.padding(vertical = 10.dp), color = surfaceBorderSubtle)
        // Both counts are plain numbers placed into fixed text, so zero findings reads "0 findings
        // recorded".
        ResultRow("Checks Completed",  "${summary.itemsChecked} rules executed")
        Divider(modifier = Modifier.padding(vertical = 10.dp), color = surfaceBorderSubtle)
        ResultRow("Threat Findings",   "${summary.findings.size} findings recorded")
        Divider(modifier = Modifier.padding(vertical = 10.dp), color = surfaceBorderSubtle)
        ResultRow("Engine Build",      summary.engineVersion)
        Divider(modifier = Modifier.padding(vertical = 10.dp), color = surfaceBorderSubtle)
        // The "v" prefix and the "(Local SQLite)" tag are fixed text, so a threatDbVersion of 42
        // reads "v42 (Local SQLite)".
        ResultRow("Threat DB Feed",    "v${summary.threatDbVersion} (Local SQLite)")
        // The divider sits inside this check, so a null digest leaves the feed row last, with no
        // trailing divider.
        if (sha256 != null) {
            Divider(modifier = Modifier.padding(vertical = 10.dp), color = surfaceBorderSubtle)
            Column {
                Text("SHA-256 Digest", style = MaterialTheme.typography.labelSmall.copy(color = textSecondary))
                Spacer(Modifier.height(4.dp))
                // The monospace 11 sp style keeps the long digest readable and its characters
                // aligned.
                Text(
                    text  = sha256,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontFamily    = FontFamily.Monospace,
                        fontSize      = 11.sp,
                        color         = brightCyan,
                    ),
                )
            }
        }
    }
}
