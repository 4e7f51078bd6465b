/*
 * Reports apps holding at least one granted SMS permission. evaluate returns null when there are
 * none, so declared but ungranted SMS permissions raise nothing.
 */
package com.lormeno.security.privacy

import java.util.UUID

class SmsAccessRule : PrivacyRiskRule {
    override val ruleId = "RULE-PRIV-005"
    override val ruleVersion = "1.0"
    override val title = "SMS Message Inspection"
    override val defaultSeverity = PrivacySeverity.HIGH
    override val description = "Can intercept SMS messages containing one-time passwords and personal chats."

    override fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding? {
        // Only entries both in the SMS category and GRANTED are kept; each kept entry later
        // becomes one "Granted: <name>" evidence line, so two granted permissions give two lines.
        val smsPerms = app.sensitivePermissions.filter {
            (it.category == PermissionCategory.SMS) && it.grantState == PermissionGrantState.GRANTED
        }
        if (smsPerms.isEmpty()) return null

        // Severity is the default HIGH for any number of matches; the id is hashed from
        // "RULE-PRIV-005:<package>", so it stays the same for a given app.
        return PrivacyFinding(
            findingId = "priv_${UUID.nameUUIDFromBytes("$ruleId:${app.packageName}".toByteArray()).toString().take(8)}",
            ruleId = ruleId,
            ruleVersion = ruleVersion,
            packageName = app.packageName,
            appName = app.appName,
            category = PermissionCategory.SMS,
            severity = defaultSeverity,
            title = "Active SMS Reading & Reception",
            explanation = "${app.appName} can read incoming text messages. Malicious apps frequently misuse SMS permissions to harvest banking verification codes.",
            evidence = smsPerms.map { "Granted: ${it.permissionName}" },
            recommendation = "Unless this is your default SMS client, revoke SMS permissions in App Settings."
        )
    }
}
