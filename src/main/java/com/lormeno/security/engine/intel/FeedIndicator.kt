/*
 * Holds one threat-feed entry. Only id, type, value and threat name must be given; the rest
 * default, and revocationReason stays null unless set.
 */
package com.lormeno.security.engine.intel

data class FeedIndicator(
    val indicatorId: String,
    val action: IndicatorAction = IndicatorAction.ADD,
    val indicatorType: String,
    val value: String,
    val threatName: String,
    val threatCategory: String = "Trojan",
    val severity: String = "critical",
    val confidence: Float = 1.0f,
    val source: String = "LormeNo Intel Feed",
    val revocationReason: String? = null
)
