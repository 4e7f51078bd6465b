/*
 * Flags apps granted both camera and microphone access. evaluate returns a finding only when each
 * sensor has at least one GRANTED entry; one sensor alone, or declared but ungranted access,
 * returns null. The finding is filed under CAMERA although it covers both sensors, always at the
 * default MEDIUM.
 */
package com.lormeno.security.privacy

import java.util.UUID

class SurveillanceSensorPairRule : PrivacyRiskRule {
    override val ruleId = "RULE-PRIV-004"
    override val ruleVersion = "1.0"
    override val title = "Hardware Sensor Access (Camera & Mic)"
    override val defaultSeverity = PrivacySeverity.MEDIUM
    override val description = "Holds access to both visual and ambient audio sensors."

    override fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding? {
        // any scans every entry, so the order or repetition of permissions does not matter.
        val hasCam = app.sensitivePermissions.any { it.category == PermissionCategory.CAMERA && it.grantState == PermissionGrantState.GRANTED }
        val hasMic = app.sensitivePermissions.any { it.category == PermissionCategory.MICROPHONE && it.grantState == PermissionGrantState.GRANTED }

        if (hasCam && hasMic) {
            // Evidence names the two standard permissions as fixed text instead of copying the
            // app's matching entries.
            return PrivacyFinding(
                findingId = "priv_${UUID.nameUUIDFromBytes("$ruleId:${app.packageName}".toByteArray()).toString().take(8)}",
                ruleId = ruleId,
                ruleVersion = ruleVersion,
                packageName = app.packageName,
                appName = app.appName,
                category = PermissionCategory.CAMERA,
                severity = defaultSeverity,
                title = "Granted Camera & Microphone Access",
                explanation = "${app.appName} holds active permissions for both video capture and audio recording. Legitimate for social/conferencing apps, but unnecessary for utilities.",
                evidence = listOf("Granted: android.permission.CAMERA", "Granted: android.permission.RECORD_AUDIO"),
                recommendation = "Ensure ${app.appName} has a legitimate requirement for sensory recording."
            )
        }
        return null
    }
}
