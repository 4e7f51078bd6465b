package com.lormeno.security.privacy

/**
 * Live installed application privacy information.
 */
data class InstalledAppPrivacyInfo(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val isSystemApp: Boolean,
    val declaredPermissions: List<String>,
    val sensitivePermissions: List<AppPermissionRecord>,
    val installEpochMs: Long = 0,
    val lastUpdateEpochMs: Long = 0,
    /** SHA-256 fingerprints of the signing certificates, 64 lowercase hex characters each. */
    val signingCertFingerprints: List<String> = emptyList()
) {
    /**
     * Recomputed on every read. Only GRANTED entries count, so an empty sensitivePermissions list
     * gives 0.
     */
    val grantedSensitiveCount: Int
        get() = sensitivePermissions.count { it.grantState == PermissionGrantState.GRANTED }
}
