package com.lormeno.security.privacy

/**
 * Represents the current evaluation status of the Privacy Engine.
 */
enum class PrivacyEngineStatus {
    NOT_CHECKED,
    CHECKING,
    COMPLETED,
    /**
     * A finished run whose results carry limitations; it is neither FAILED nor UNAVAILABLE.
     */
    COMPLETED_WITH_LIMITATIONS,
    PERMISSION_REQUIRED,
    UNAVAILABLE,
    FAILED
}
