/*
 * Holds one immutable snapshot of the scan screen: its stage and chosen scan type, progress
 * counters, the last summary and engine result, past scans, and threat-feed definition status.
 * Being a data class, changes are made with copy(), which yields a new state object.
 */
package com.lormeno.security.ui.scan

import com.lormeno.security.domain.model.ScanSummary
import com.lormeno.security.engine.intel.ThreatFeedStatus
import com.lormeno.security.engine.model.EngineScanResult

/**
 * The defaults describe an idle Quick Scan at the selection stage with zero counters, no held
 * results and an up-to-date feed.
 */
data class ScanUiState(
    val currentStage: ScanStage = ScanStage.SELECTION,
    val selectedScanType: String = "Quick Scan",
    val isScanning: Boolean = false,
    val scanProgressMessage: String = "",
    val checksCompleted: Int = 0,
    val itemsSkipped: Int = 0,
    val itemsFailed: Int = 0,
    val overallProgress: Float = 0f,
    val completedSummary: ScanSummary? = null,
    val lastEngineResult: EngineScanResult? = null,
    val scanHistory: List<ScanSummary> = emptyList(),
    val serviceMessage: String = "LormeNo Core Engine v1.4.0 — Local SHA-256 Hashing & Static APK Analysis Active.",
    
    // Threat-feed state
    val threatDbVersion: Long = 1045L,
    val threatFeedStatus: ThreatFeedStatus = ThreatFeedStatus.UP_TO_DATE,
    val threatIndicatorCount: Int = 3,
    val isUpdatingDefinitions: Boolean = false,
    val updateStatusMessage: String = ""
)
