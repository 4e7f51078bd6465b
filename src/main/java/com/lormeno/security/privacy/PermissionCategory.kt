/*
 * Gives each privacy risk domain a user-facing label and a one-sentence explanation, both fixed
 * per constant. The constants hold only these two strings and no behavior, so any ranking or
 * grouping comes from their names and declaration order.
 */
package com.lormeno.security.privacy

/**
 * Categories grouping Android Manifest permissions into high-level privacy risk domains.
 */
enum class PermissionCategory(val displayName: String, val description: String) {
    /**
     * Declaration order sets each constant's ordinal and its place in values(), so inserting or
     * moving a constant shifts both for every constant after it.
     */
    CAMERA(
        displayName = "Camera",
        description = "Allows capturing photos, videos, and visual observation."
    ),
    MICROPHONE(
        displayName = "Microphone",
        description = "Allows capturing ambient audio and voice recordings."
    ),
    /**
     * Location is split into three constants: two by precision, and one by whether access
     * continues while the app is closed.
     */
    LOCATION_FINE(
        displayName = "Precise Location",
        description = "Accesses high-accuracy GPS coordinates (<10m)."
    ),
    LOCATION_COARSE(
        displayName = "Approximate Location",
        description = "Accesses cell/Wi-Fi derived location (<1-2km)."
    ),
    LOCATION_BACKGROUND(
        displayName = "Background Location",
        description = "Tracks physical location even when the app is closed."
    ),
    CONTACTS(
        displayName = "Contacts",
        description = "Reads address book names, phone numbers, and email contacts."
    ),
    SMS(
        displayName = "SMS & Text Messages",
        description = "Reads, sends, and intercepts SMS messages and OTP tokens."
    ),
    CALL_LOG(
        displayName = "Call Logs & Phone",
        description = "Inspects call history and initiates phone calls."
    ),
    STORAGE(
        displayName = "Photos & Media Storage",
        description = "Reads shared media, documents, and external storage files."
    ),
    SYSTEM_ALERT_WINDOW(
        displayName = "Draw Over Other Apps",
        description = "Displays overlay windows and floating views above active screens."
    ),
    ACCESSIBILITY(
        displayName = "Accessibility Control",
        description = "Full UI tree inspection, key-logging, and simulated touch interactions."
    ),
    NOTIFICATIONS(
        displayName = "Notifications",
        description = "Displays alerts and reads notification contents."
    ),
    /**
     * Described as specialized or privileged access, covering capabilities outside the named
     * domains above.
     */
    OTHER_SENSITIVE(
        displayName = "Other Sensitive Capabilities",
        description = "Specialized device access or privileged system actions."
    )
}
