package com.lormeno.security.privacy

/**
 * A static, modular registry containing all active privacy risk rules.
 */
object PrivacyRuleRegistry {
    /**
     * Instances are created once with the object and shared by every caller of activeRules.
     */
    val activeRules: List<PrivacyRiskRule> = listOf(
        AccessibilityPrivilegeRule(),
        ScreenOverlayPrivilegeRule(),
        BackgroundLocationRule(),
        SurveillanceSensorPairRule(),
        SmsAccessRule()
    )
}
