package com.lormeno.security.engine.intel

/**
 * Outcome of ThreatFeedParser.parse: the payload, or a reason code with details.
 */
sealed class ParseResult {
    data class Success(val payload: ThreatFeedPayload) : ParseResult()

    data class Failure(
        val reason: String,
        val details: String
    ) : ParseResult()
}
