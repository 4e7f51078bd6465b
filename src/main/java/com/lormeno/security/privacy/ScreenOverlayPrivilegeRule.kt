/*
 * Checks one app for the draw-over-other-apps permission as a PrivacyRiskRule. evaluate returns
 * null when no SYSTEM_ALERT_WINDOW entry is listed. Otherwise it always returns a finding, so even
 * a declared but ungranted permission is reported. Severity and title depend on the grant state,
 * and the evidence echoes the permission's name and state.
 */
package com.lormeno.security.privacy

import java.util.UUID

class ScreenOverlayPrivilegeRule : PrivacyRiskRule {
    override val ruleId = "RULE-PRIV-002"
    override val ruleVersion = "1.0"
    override val title = "Display Over Other Apps (Overlay)"
    override val defaultSeverity = PrivacySeverity.HIGH
    override val description = "Allows drawing floating views and overlays on top of running banking or messaging apps."

    override fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding? {
        // find keeps only the first matching entry; any later overlay entries are ignored.
        val overlayPermission = app.sensitivePermissions.find { it.category == PermissionCategory.SYSTEM_ALERT_WINDOW } ?: return null
        val isGranted = overlayPermission.grantState == PermissionGrantState.GRANTED
        // GRANTED gives HIGH; every other grant state drops to MEDIUM rather than to no finding.
        val severity = if (isGranted) PrivacySeverity.HIGH else PrivacySeverity.MEDIUM

        // The id is "priv_" plus the first 8 characters of a UUID named by rule and package, so
        // repeated evaluations of the same app give the same id.
        return PrivacyFinding(
            findingId = "priv_${UUID.nameUUIDFromBytes("$ruleId:${app.packageName}".toByteArray()).toString().take(8)}",
            ruleId = ruleId,
            ruleVersion = ruleVersion,
            packageName = app.packageName,
            appName = app.appName,
            category = PermissionCategory.SYSTEM_ALERT_WINDOW,
            severity = severity,
            title = if (isGranted) "Screen Overlay Permission Active" else "Screen Overlay Permission Declared",
            explanation = "${app.appName} can display windows over active applications. This can be used for picture-in-picture, but poses risk if used for tap-jacking or phishing overlays.",
            evidence = listOf("Permission: ${overlayPermission.permissionName}", "State: ${overlayPermission.grantState}"),
            recommendation = "Review 'Display over other apps' in Android Special App Access settings."
        )
    }
}
