/*
 * Lists one shared instance of each of the five rules, each holding only constant properties.
 */
package com.lormeno.security.engine.rules

object RuleRegistry {
    val activeRules: List<DetectionRule> = listOf(
        KnownHashMatchRule(),
        MaliciousCertificateRule(),
        HighRiskPermissionMatrixRule(),
        CorruptArchiveRule(),
        DebugSignedKeyRule()
    )
}
