package com.lormeno.security.privacy

/**
 * A formal, standalone interface that all privacy risk rules must implement.
 */
interface PrivacyRiskRule {
    /** Stable rule identifier */
    val ruleId: String
    
    /** Rule details display name */
    val title: String
    
    /** Explanatory description of what this rule checks */
    val description: String
    
    /** Default risk severity level of this rule */
    val defaultSeverity: PrivacySeverity
    
    /** Version identifier of the rule logic */
    val ruleVersion: String
    
    /** 
     * Evaluates an app against the rule's logic.
     * Returns a valid PrivacyFinding if the rule matched, or null if no risk was detected.
     */
    fun evaluate(app: InstalledAppPrivacyInfo): PrivacyFinding?
}
