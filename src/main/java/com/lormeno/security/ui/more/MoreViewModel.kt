package com.lormeno.security.ui.more

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MoreViewModel : ViewModel() {

    // Account, license and version state, starting from the default values
    private val _uiState = MutableStateFlow(MoreUiState())
    /**
     * Read-only view; collectors get the current state at once, and equal successive values are
     * not re-emitted.
     */
    val uiState: StateFlow<MoreUiState> = _uiState.asStateFlow()

}
