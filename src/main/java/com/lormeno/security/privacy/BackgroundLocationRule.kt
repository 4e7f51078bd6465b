/*
 * Flags apps that list a background-location permission and turns that into one privacy finding,
 * with severity set by whether the permission is granted. evaluate takes the app's first sensitive
 * permission in the LOCATION_BACKGROUND category and returns null if there is none. Otherwise it
 * builds the finding from this rule's id and version and the app's package and display names.
 */
package com.lormeno.security.privacy

import java.util.UUID

/**
 * RULE-PRIV-003: Detect continuous background location tracking.
 */
class BackgroundLocationRule : PrivacyRiskRule {
    override val ruleId: String = "RULE-PRIV-003"
    override val ruleVersion: String = "1.0"
    override val title: String = "Continuous Background Location Access"
    /**
     * evaluate never reads this value: a finding is HIGH only when the permission is granted and
     * MEDIUM otherwise.
     */
    override val defaultSeverity: PrivacySeverity = PrivacySeverity.HIGH
    override val description: String = "Can track GPS position when the application is closed or not in use."

    override fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding? {
        // find keeps only the first matching entry, so any later background-location entries are
        // ignored.
        val bgLoc = app.sensitivePermissions.find { it.category == PermissionCategory.LOCATION_BACKGROUND } ?: return null
        // Any state other than GRANTED lowers the severity to MEDIUM and switches the title to a
        // request wording.
        val isGranted = bgLoc.grantState == PermissionGrantState.GRANTED

        // The id is "priv_" plus the first 8 characters of a UUID named by rule and package, so
        // re-running the rule on the same app yields the same id.
        return PrivacyFinding(
            findingId = "priv_" + UUID.nameUUIDFromBytes("$ruleId:${app.packageName}".toByteArray()).toString().take(8),
            ruleId = ruleId,
            ruleVersion = ruleVersion,
            packageName = app.packageName,
            appName = app.appName,
            category = PermissionCategory.LOCATION_BACKGROUND,
            severity = if (isGranted) PrivacySeverity.HIGH else PrivacySeverity.MEDIUM,
            title = if (isGranted) "Tracks Location in the Background" else "Requests Background Location",
            explanation = "${app.appName} requests continuous location tracking even when closed. " +
                    "Continuous tracking drains battery and produces detailed mobility logs.",
            evidence = listOf("Permission: ${bgLoc.permissionName}", "State: ${bgLoc.grantState}"),
            recommendation = "Change location permission to 'Only while using the app' in App Permissions settings."
        )
    }
}
