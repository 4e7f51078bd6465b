package com.lormeno.security.ui.home

/**
 * Represents a log event tracked in the dashboard timeline.
 */
data class RecentActivityItem(
    val id: String,
    val title: String,
    val timestamp: String,
    val summary: String,
    val isWarning: Boolean = false
)
