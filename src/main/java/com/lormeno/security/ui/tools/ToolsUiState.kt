/*
 * Builds the default tools screen state as a fixed catalogue of seven tool entries, listed in the
 * order they are declared.
 */
package com.lormeno.security.ui.tools

/**
 * Calling the constructor with no arguments yields the seven entries below. None of them passes a
 * status, so each shows Ready. The version figures in the subtitles are fixed literals and are not
 * read at runtime. Passing a different list replaces the whole catalogue.
 */
data class ToolsUiState(
    val tools: List<ToolItem> = listOf(
        ToolItem(
            id = "file_scanner",
            title = "Single File / APK Inspector",
            subtitle = "Targeted inspection of individual downloaded files",
            category = "Inspection"
        ),
        ToolItem(
            id = "security_reports",
            title = "Security Audit Reports",
            subtitle = "View and export cryptographic verification summaries",
            category = "Reports"
        ),
        ToolItem(
            id = "scan_scheduler",
            title = "Automated Scan Scheduler",
            subtitle = "Configure periodic background checks via WorkManager",
            category = "Automation"
        ),
        ToolItem(
            id = "threat_db_status",
            title = "Threat Intelligence Database",
            subtitle = "Database version 1045 (200,000+ indicators)",
            category = "Intelligence"
        ),
        ToolItem(
            id = "network_settings",
            title = "Network Protection Rules",
            subtitle = "Local DNS sinkhole and domain filtering configuration",
            category = "Network"
        ),
        ToolItem(
            id = "diagnostics",
            title = "System Diagnostics & Telemetry",
            subtitle = "Inspect local SQLite integrity, Keystore status, and engine health",
            category = "Diagnostics"
        ),
        ToolItem(
            id = "app_info",
            title = "LormeNo Mobile Engine Info",
            subtitle = "Version 1.0.0-core (API Level 35 Target)",
            category = "System"
        )
    )
)
