package com.lormeno.security.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lormeno.security.domain.model.SecurityStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel holding the dashboard state.
 */
class HomeViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    /**
     * Read-only view for the screen; only this class writes _uiState.
     */
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Refreshes the holistic security status.
     */
    fun refreshStatus() {
        viewModelScope.launch {
            // No suspension separates these two writes, so a conflated StateFlow collector may
            // only ever see isChecking false.
            _uiState.value = _uiState.value.copy(isChecking = true)
            
            // The status is currently always reported as needing action
            _uiState.value = _uiState.value.copy(
                securityStatus = SecurityStatus.ACTION_NEEDED,
                isChecking = false
            )
        }
    }
}
