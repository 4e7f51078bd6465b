/*
 * Holds the feed header fields along with the indicators that passed validation.
 */
package com.lormeno.security.engine.intel

data class ThreatFeedPayload(
    val feedId: String,
    val feedVersion: Long,
    val isDelta: Boolean,
    val baseVersion: Long?,
    val publishedAt: String,
    val indicators: List<FeedIndicator>
)
