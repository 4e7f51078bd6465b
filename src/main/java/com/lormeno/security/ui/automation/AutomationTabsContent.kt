/*
 * Draws three tabs that show which one is selected by comparing uiState's selectedTab with fixed
 * indices 0, 1 and 2, and report clicks through viewModel.selectTab.
 */
package com.lormeno.security.ui.automation

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun AutomationTabsContent(
    viewModel: AutomationViewModel,
    uiState: State<AutomationUiState>
) {
    // Reading uiState.value here ties the tab's selection to selectedTab, and any index other than
    // 0, 1 or 2 leaves all three unselected.
    Tab(
        selected = uiState.value.selectedTab == 0,
        onClick = { viewModel.selectTab(0) },
        text = { Text(text = "Tab 3") }
    )
    Tab(
        selected = uiState.value.selectedTab == 1,
        onClick = { viewModel.selectTab(1) },
        text = { Text(text = "Tab 4") }
    )
    Tab(
        selected = uiState.value.selectedTab == 2,
        onClick = { viewModel.selectTab(2) },
        text = { Text(text = "Tab 5") }
    )
}
