/*
 * Gives the protection screen its state as an immutable value with a single field, a list of
 * features that defaults to a fixed catalogue of five. The view model in this package calls the
 * constructor with no arguments, so it gets that catalogue. Passing a list replaces the whole
 * catalogue rather than adding to it. Because this is a data class, a changed state is made with
 * copy, which gives a new object and leaves the old one as it was.
 */
package com.lormeno.security.ui.protection

/**
 * Each default item has its own id, and in each one isEnabled equals isAvailable. The three items
 * whose implementationStatus is OPERATIONAL are true for both, and the PLANNED_PHASE_4 and
 * PLANNED_PHASE_5 items are false for both. The status field holds free-form display wording.
 * implementationStatus holds an upper-case token, which makes it the field to compare against when
 * branching.
 */
data class ProtectionUiState(
    val items: List<ProtectionItem> = listOf(
        ProtectionItem(
            id = "app_risk",
            title = "Installed App Risk Analysis",
            purpose = "Audits installed applications against dangerous permissions matrices.",
            status = "Operational (Phase 1 Baseline)",
            implementationStatus = "OPERATIONAL",
            requiredPermissions = "QUERY_ALL_PACKAGES (Antivirus Category)",
            whatItChecks = "Checks for banking trojan heuristics (Accessibility + Overlay + SMS).",
            isEnabled = true,
            isAvailable = true
        ),
        ProtectionItem(
            id = "apk_file",
            title = "APK & File Scanning",
            purpose = "Zero-copy streaming SHA-256 analysis on user-selected files.",
            status = "Engine Scaffolding Ready",
            implementationStatus = "PLANNED_PHASE_4",
            requiredPermissions = "Storage Access Framework (SAF)",
            whatItChecks = "Calculates SHA-256 hashes against 200,000+ threat indicators.",
            isEnabled = false,
            isAvailable = false
        ),
        ProtectionItem(
            id = "web_phishing",
            title = "Web & Phishing Protection",
            purpose = "Blocks malicious phishing and C2 domains on-device.",
            status = "Scheduled for Phase 5",
            implementationStatus = "PLANNED_PHASE_5",
            requiredPermissions = "Android VpnService (Local Loopback)",
            whatItChecks = "Intercepts port 53 DNS queries locally without routing traffic to external proxies.",
            isEnabled = false,
            isAvailable = false
        ),
        ProtectionItem(
            id = "threat_intel",
            title = "Threat Intelligence Updates",
            purpose = "Synchronizes cryptographically signed threat manifests.",
            status = "Active & Verified",
            implementationStatus = "OPERATIONAL",
            requiredPermissions = "INTERNET",
            whatItChecks = "Verifies ECDSA P-256 signatures before applying incremental deltas.",
            isEnabled = true,
            isAvailable = true
        ),
        ProtectionItem(
            id = "quarantine",
            title = "Quarantine & Remediation",
            purpose = "Assists users in safely isolating or removing malicious applications.",
            status = "Remediation Card Workflow Ready",
            implementationStatus = "OPERATIONAL",
            requiredPermissions = "REQUEST_DELETE_PACKAGES",
            whatItChecks = "Directs system uninstall intents for confirmed malicious packages.",
            isEnabled = true,
            isAvailable = true
        )
    )
)
