package com.lormeno.security.privacy

/**
 * Represents the current runtime or installation grant state of a permission.
 */
enum class PermissionGrantState {
    GRANTED,        // Permission is granted and active
    DENIED,         // Permission is declared but currently denied at runtime
    DECLARED_ONLY,  // Permission is declared in manifest only
    /**
     * An unknown status must not be read as denied.
     */
    UNAVAILABLE     // Permission status could not be determined
}
