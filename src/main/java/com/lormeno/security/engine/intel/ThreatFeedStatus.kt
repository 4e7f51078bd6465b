package com.lormeno.security.engine.intel

/**
 * Definition update states.
 * Tracks both normal update execution cycles and graceful degradation tiers.
 */
enum class ThreatFeedStatus(val displayTitle: String, val isError: Boolean = false) {
    NOT_CONFIGURED("Setup Required", false),
    NEVER_UPDATED("Initial Sync Required", false),
    
    // Active update steps
    CHECKING("Checking for Updates...", false),
    DOWNLOADING("Downloading Definitions...", false),
    VERIFYING("Verifying Cryptography...", false),
    APPLYING("Updating Security Engine...", false),
    
    // Terminal/Stable status
    UP_TO_DATE("Definitions Up to Date", false),
    UPDATE_AVAILABLE("New Definitions Available", false),
    
    // Graceful Degradation / Errors
    OFFLINE("Offline Mode", false),
    /**
     * The 14- and 30-day limits exist only in these titles; nothing here checks definition age.
     */
    STALE("Definitions Stale (>14 days)", true),
    EXPIRED("Definitions Expired (>30 days)", true),
    VERIFICATION_FAILED("Verification Error", true),
    UPDATE_FAILED("Update Interrupted", true)
}
