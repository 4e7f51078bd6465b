/*
 * Describes one threat feed release: its version chain, payload size and SHA-256, signing key and
 * signature, and whether it is a delta.
 */
package com.lormeno.security.engine.intel

data class ThreatFeedManifest(
    val schemaVersion: String = "1.0",
    val feedId: String,
    val feedVersion: Long,
    val previousVersion: Long? = null,
    val releaseTimestamp: String,
    val expiresAt: String,
    val payloadFormat: String = "JSON",
    val payloadSize: Long,
    val payloadSha256: String,
    val signingKeyId: String,
    val signature: String,
    val isDelta: Boolean = false,
    val minimumSupportedAppVersion: String? = "1.0.0",
    val minimumSupportedDatabaseVersion: Long? = 1_000L
) {
    /**
     * Returns the canonical string that the manifest signature covers.
     * The field order must stay as it is.
     */
    fun toCanonicalSigningString(): String {
        // Seven fields are joined as name:value pairs split by '|'. schemaVersion,
        // previousVersion, payloadFormat, isDelta and the minimum versions are not covered by the
        // signature.
        return "feed_id:$feedId|" +
               "feed_version:$feedVersion|" +
               "payload_sha256:$payloadSha256|" +
               "payload_size:$payloadSize|" +
               "release_timestamp:$releaseTimestamp|" +
               "expires_at:$expiresAt|" +
               "signing_key_id:$signingKeyId"
    }
}
