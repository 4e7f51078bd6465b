/*
 * Turns UTF-8 JSON feed bytes into a ThreatFeedPayload. parse checks the root fields in a fixed
 * order and returns a Failure with a reason code at the first one that fails. It then validates
 * and normalises each indicator, dropping malformed entries without reporting them. Any exception
 * thrown along the way becomes a JSON_SYNTAX_ERROR failure. parsePayload wraps parse and turns
 * failures and version mismatches into IllegalArgumentException.
 */
package com.lormeno.security.engine.intel

// ============================================================================
// PAYLOAD PARSER
// ============================================================================
class ThreatFeedParser(private val maxIndicatorsPerFeed: Int = 500_000) {
    /**
     * The whole string must be exactly 64 hex characters.
     */
    private val sha256Regex = "^[a-fA-F0-9]{64}$".toRegex()
    /**
     * Matched only after colons are stripped, so in practice this accepts 32 to 64 hex characters.
     */
    private val certFingerprintRegex = "^[a-fA-F0-9:]{32,64}$".toRegex()

    /**
     * Root checks run in order: JSON object, feed_id, feed_version, the presence of indicators,
     * then the indicator count.
     */
    fun parse(jsonBytes: ByteArray): ParseResult {
        return try {
            val jsonString = String(jsonBytes, Charsets.UTF_8).trim()
            // A null result from MiniJson means the root is not an object and gives INVALID_JSON.
            val root = MiniJson.parseObject(jsonString) ?: return ParseResult.Failure(
                reason = "INVALID_JSON",
                details = "Payload root is not a valid JSON object."
            )

            // Validate root schemas
            val feedId = root["feed_id"] as? String ?: return ParseResult.Failure(
                reason = "MISSING_FEED_ID",
                details = "Payload root missing required 'feed_id' string."
            )
            // A blank feed_id is reported with the same code as a missing one.
            if (feedId.isBlank()) {
                return ParseResult.Failure(
                    reason = "MISSING_FEED_ID",
                    details = "Payload root missing required 'feed_id' string."
                )
            }

            val feedVersionRaw = root["feed_version"]
            // Accepts a number or a numeric string and maps anything else to -1 so the check below
            // rejects it. For example "12" gives 12, "v12" gives -1, and 3.9 truncates to 3.
            val feedVersionNumber = when(feedVersionRaw) {
                is Number -> feedVersionRaw.toLong()
                is String -> feedVersionRaw.toLongOrNull() ?: -1L
                else -> -1L
            }
            if (feedVersionNumber <= 0L) {
                return ParseResult.Failure(
                    reason = "INVALID_FEED_VERSION",
                    details = "Payload root missing or invalid 'feed_version'."
                )
            }

            val isDeltaRaw = root["is_delta"]
            // String values must be exactly "true" or "false" (case-sensitive); anything else,
            // including absence, means false.
            val isDelta = when(isDeltaRaw) {
                is Boolean -> isDeltaRaw
                is String -> isDeltaRaw.toBooleanStrictOrNull() ?: false
                else -> false
            }

            val baseVersionRaw = root["base_version"]
            // Null when the field is absent or unparsable; it is not compared with feedVersion
            // here.
            val baseVersion = when(baseVersionRaw) {
                is Number -> baseVersionRaw.toLong()
                is String -> baseVersionRaw.toLongOrNull()
                else -> null
            }
            // Not validated; it defaults to an empty string.
            val publishedAt = root["published_at"] as? String ?: ""

            val indicatorsList = root["indicators"] as? List<*> ?: return ParseResult.Failure(
                reason = "MISSING_INDICATORS",
                details = "Payload missing 'indicators' array."
            )

            // The limit uses the raw list size, so entries skipped later still count toward it.
            if (indicatorsList.size > maxIndicatorsPerFeed) {
                return ParseResult.Failure(
                    reason = "INDICATOR_COUNT_EXCEEDED",
                    details = "Feed contains ${indicatorsList.size} indicators, exceeding limit of $maxIndicatorsPerFeed."
                )
            }

            val parsedIndicators = mutableListOf<FeedIndicator>()
            for ((index, itemRaw) in indicatorsList.withIndex()) {
                val item = itemRaw as? Map<*, *> ?: continue // Skip invalid items

                // The fallback ID combines the current time and the list index. It is unique
                // within one call but can repeat across calls made in the same millisecond.
                val indicatorId = (item["indicator_id"] as? String) ?: "IND-${System.currentTimeMillis()}-$index"
                // Matching is case-insensitive, and unrecognised actions fall back to ADD.
                val actionStr = (item["action"] as? String ?: "ADD").uppercase()
                val action = when (actionStr) {
                    "ADD" -> IndicatorAction.ADD
                    "REVOKE" -> IndicatorAction.REVOKE
                    "MODIFY" -> IndicatorAction.MODIFY
                    else -> IndicatorAction.ADD
                }

                // A missing type defaults to BINARY_HASH. The uppercased string is what gets
                // stored in indicatorType.
                val typeStr = (item["indicator_type"] as? String ?: "BINARY_HASH").uppercase()
                val rawValue = (item["value"] as? String ?: "").trim()

                // SCHEMA VALIDATION
                val validatedValue = when (typeStr) {
                    "BINARY_HASH" -> {
                        // The continue inside the when skips the whole indicator, not just this
                        // field.
                        if (sha256Regex.matches(rawValue)) rawValue.lowercase() else continue
                    }
                    "CERT_FINGERPRINT" -> {
                        // For example, "AB:CD:..." with 16 pairs becomes 32 lowercase hex
                        // characters, which is accepted.
                        val cleaned = rawValue.replace(":", "").lowercase()
                        if (certFingerprintRegex.matches(cleaned)) cleaned else continue
                    }
                    "PACKAGE_NAME" -> rawValue.lowercase()
                    else -> continue // Unknown type
                }

                // Missing metadata takes fixed defaults rather than causing the indicator to be
                // skipped.
                val threatName = item["threat_name"] as? String ?: "Known.Malware"
                val threatCat = item["threat_category"] as? String ?: "Trojan"
                val severity = item["severity"] as? String ?: "critical"
                
                val confRaw = item["confidence"]
                // Defaults to 1.0 when missing or unparsable. No clamping is done, so 5 stays 5.0.
                val conf = when(confRaw) {
                    is Number -> confRaw.toFloat()
                    is String -> confRaw.toFloatOrNull() ?: 1.0f
                    else -> 1.0f
                }
                
                val source = item["source"] as? String ?: "LormeNo Threat Intel Feed"
                // Left null when absent.
                val revReason = item["revocation_reason"] as? String

                parsedIndicators.add(
                    FeedIndicator(
                        indicatorId = indicatorId,
                        action = action,
                        indicatorType = typeStr,
                        value = validatedValue,
                        threatName = threatName,
                        threatCategory = threatCat,
                        severity = severity,
                        confidence = conf,
                        source = source,
                        revocationReason = revReason
                    )
                )
            }

            ParseResult.Success(
                ThreatFeedPayload(
                    feedId = feedId,
                    feedVersion = feedVersionNumber,
                    isDelta = isDelta,
                    baseVersion = baseVersion,
                    publishedAt = publishedAt,
                    indicators = parsedIndicators
                )
            )
        } catch (e: Exception) {
            // Exceptions from MiniJson or from building the payload all end up here. The exception
            // message is used when there is one.
            ParseResult.Failure(
                reason = "JSON_SYNTAX_ERROR",
                details = e.message ?: "Failed to parse JSON payload."
            )
        }
    }

    /**
     * Throws instead of returning a ParseResult, so callers must catch IllegalArgumentException.
     */
    fun parsePayload(
        payloadBytes: ByteArray,
        expectedFeedVersion: Long? = null,
        expectedFormat: String? = null
    ): ThreatFeedPayload {
        val res = parse(payloadBytes)
        return when (res) {
            is ParseResult.Success -> {
                // The version is checked only when the caller supplies one, and only after parsing
                // succeeds.
                if (expectedFeedVersion != null && res.payload.feedVersion != expectedFeedVersion) {
                    throw IllegalArgumentException("Payload feed_version ${res.payload.feedVersion} does not match expected version $expectedFeedVersion")
                }
                res.payload
            }
            is ParseResult.Failure -> {
                // The message joins the reason code and details, for example "MISSING_INDICATORS:
                // Payload missing 'indicators' array."
                throw IllegalArgumentException("${res.reason}: ${res.details}")
            }
        }
    }
}
