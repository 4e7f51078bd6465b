/*
 * Exposes the tools screen state to observers, starting from the default catalogue.
 */
package com.lormeno.security.ui.tools

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ToolsViewModel : ViewModel() {
    /**
     * Only this class can replace the state.
     */
    private val _uiState = MutableStateFlow(ToolsUiState())
    val uiState: StateFlow<ToolsUiState> = _uiState.asStateFlow()
}
