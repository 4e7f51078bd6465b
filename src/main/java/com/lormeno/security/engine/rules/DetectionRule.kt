package com.lormeno.security.engine.rules

import com.lormeno.security.engine.model.DetectionFinding

/**
 * evaluate returns null when the rule does not apply or finds nothing.
 */
interface DetectionRule {
    val ruleId: String
    val ruleVersion: String
    val description: String
    val falsePositiveConsiderations: String
    fun evaluate(context: AnalysisContext): DetectionFinding?
}
