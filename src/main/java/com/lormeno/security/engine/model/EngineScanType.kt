package com.lormeno.security.engine.model

/** Enumeration of actual operational scan scopes. */
enum class EngineScanType(val displayName: String) {
    /**
     * Each label is independent text, so renaming a constant leaves its label unchanged.
     */
    QUICK("Quick Scan"),
    FULL("Full Device Scan"),
    CUSTOM_FILE("Custom File / APK Scan"),
    INSTALLED_APPS("Installed Apps Inspection")
}
