/*
 * Exposes the protection screen state as a read-only flow that starts with the default catalogue.
 */
package com.lormeno.security.ui.protection

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ProtectionViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(ProtectionUiState())
    /**
     * A read-only view, so collectors cannot emit.
     */
    val uiState: StateFlow<ProtectionUiState> = _uiState.asStateFlow()
}
