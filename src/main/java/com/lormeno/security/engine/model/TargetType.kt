/*
 * Lists the kinds of scan target, each with a human-readable display name.
 */
package com.lormeno.security.engine.model

enum class TargetType(val displayName: String) {
    APK_FILE("APK File"),
    STORAGE_FILE("User File"),
    INSTALLED_PACKAGE("Installed Application"),
    OS_CONFIGURATION("Device Configuration")
}
