/*
 * Shows each tool from the view model's state flow as a bordered card around a SettingsRow. Each
 * row's icon comes from its category, and its subtitle joins the tool's subtitle, category and
 * status. Only the tool whose id equals SCANNING_TOOL_ID navigates, to Scan Center. Every other
 * tool gets an empty lambda, so its row still takes a tap but does nothing.
 */
package com.lormeno.security.ui.tools

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.FindInPage
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.components.ScreenList
import com.lormeno.security.ui.components.SettingsRow
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard

/** The file inspector is the tool that scans, so it is the one that opens Scan Center. */
private const val SCANNING_TOOL_ID = "file_scanner"

/**
 * The tools of [ToolsViewModel], one card each. The scanning tool opens Scan Center through
 * [onOpenScanCenter]; the others have no screen of their own yet.
 */
@Composable
fun ToolsScreen(
    viewModel: ToolsViewModel,
    onOpenScanCenter: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Every emission recomposes the list of tools.
    val uiState by viewModel.uiState.collectAsState()
    ScreenList("Tools", modifier) {
        // The id keys keep cards stable across updates and must be unique within the list.
        items(uiState.tools, key = { it.id }) { tool ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceCard),
                border = BorderStroke(1.dp, surfaceBorderSubtle)
            ) {
                // The subtitle has two lines: the tool's own subtitle, then its category and
                // status separated by a middle dot.
                SettingsRow(
                    title = tool.title,
                    subtitle = "${tool.subtitle}\n${tool.category} · ${tool.status}",
                    icon = categoryIcon(tool.category),
                    onClick = if (tool.id == SCANNING_TOOL_ID) onOpenScanCenter else { {} }
                )
            }
        }
    }
}

/**
 * Matches category strings exactly and case-sensitively. For example, "network" in lower case
 * falls through to the Build icon, as does any category not listed.
 */
private fun categoryIcon(category: String): ImageVector = when (category) {
    "Inspection" -> Icons.Default.FindInPage
    "Reports" -> Icons.Default.Assessment
    "Automation" -> Icons.Default.Schedule
    "Intelligence" -> Icons.Default.Storage
    "Network" -> Icons.Default.Wifi
    "System" -> Icons.Default.Info
    else -> Icons.Default.Build
}
