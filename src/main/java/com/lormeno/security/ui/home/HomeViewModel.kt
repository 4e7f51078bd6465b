package com.lormeno.security.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import android.content.Context
import com.lormeno.security.domain.model.SecurityStatus
import com.lormeno.security.engine.intel.ThreatFeedHealth
import com.lormeno.security.engine.intel.ThreatFeedStatus
import com.lormeno.security.engine.intel.ThreatIntelligenceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel holding the dashboard state. Its security status follows the health of the threat
 * feed in threatIntelRepo.
 */
class HomeViewModel(
    private val threatIntelRepo: ThreatIntelligenceRepository
) : ViewModel() {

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
            
            // The status follows the feed's health, read now from its version store.
            _uiState.value = _uiState.value.copy(
                securityStatus = statusFor(threatIntelRepo.getHealth()),
                isChecking = false
            )
        }
    }

    /**
     * Up-to-date definitions protect; stale or expired ones need an update; a feed that was never
     * applied or has no server cannot be vouched for.
     */
    private fun statusFor(health: ThreatFeedHealth): SecurityStatus = when (health.status) {
        ThreatFeedStatus.UP_TO_DATE -> SecurityStatus.PROTECTED
        ThreatFeedStatus.NEVER_UPDATED, ThreatFeedStatus.NOT_CONFIGURED -> SecurityStatus.UNABLE_TO_VERIFY
        else -> SecurityStatus.ACTION_NEEDED
    }

    companion object {
        /**
         * Reads the process-wide feed repository, the one the update job writes, so the dashboard
         * sees the definitions the job applied.
         */
        fun createDefault(context: Context): HomeViewModel =
            HomeViewModel(ThreatIntelligenceRepository.getInstance(context.applicationContext))
    }
}
