package com.lormeno.security.engine.intel

import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Cryptographically verifies threat payload integrity and authenticity.
 * Also enforces version rollback and expiration protection.
 */
class ThreatFeedVerifier(
    initialKeys: Map<String, PublicKey> = emptyMap()
) {
    /**
     * Copied from initialKeys, so registering later never changes the caller's map. The concurrent
     * map lets keys be added while manifests are being verified.
     */
    private val trustedKeys = ConcurrentHashMap<String, PublicKey>(initialKeys)

    /**
     * Runs after trustedKeys is built, so a root key that parses replaces any initialKeys entry
     * under ROOT_KEY_ID.
     */
    init {
        // Self-populate a valid factory-trusted root key.
        try {
            registerPublicKeySpki(ThreatIntelKeyStore.ROOT_KEY_ID, ThreatIntelKeyStore.ROOT_PUBLIC_KEY_SPKI)
        } catch (e: Exception) {
            // Ignored; the root key simply stays unregistered
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun registerPublicKeySpki(keyId: String, spkiBase64: String) {
        // The basic Base64 decoder rejects line breaks, so wrapped key text is flattened first.
        // Malformed Base64 throws IllegalArgumentException, which is not among the declared
        // exceptions.
        val cleanBase64 = spkiBase64.replace("\n", "").replace("\r", "").trim()
        val keyBytes = Base64.getDecoder().decode(cleanBase64)
        val spec = X509EncodedKeySpec(keyBytes)
        // Only EC keys are accepted. SPKI bytes for another algorithm fail with
        // InvalidKeySpecException.
        val keyFactory = KeyFactory.getInstance("EC")
        val publicKey = keyFactory.generatePublic(spec)
        // Replaces any key already registered under the same id.
        trustedKeys[keyId] = publicKey
    }

    fun registerPublicKey(keyId: String, publicKey: PublicKey) {
        trustedKeys[keyId] = publicKey
    }

    /**
     * Verifies the metadata signature and replay/rollback parameters.
     */
    fun verifyManifest(
        manifest: ThreatFeedManifest,
        currentVersion: Long,
        referenceTimeEpochMs: Long = System.currentTimeMillis()
    ): VerificationResult {
        // 1. Check if revoked key
        if (ThreatIntelKeyStore.revokedKeyIds.contains(manifest.signingKeyId)) {
            // Revocation is checked before the trusted lookup, so a revoked id fails even while it
            // is still registered.
            return VerificationResult.Failure(
                "SIGNING_KEY_REVOKED",
                "The signing key ${manifest.signingKeyId} has been revoked due to security policy."
            )
        }

        // 2. Check if key is trusted/registered
        val publicKey = trustedKeys[manifest.signingKeyId]
            ?: return VerificationResult.Failure(
                "UNKNOWN_SIGNING_KEY",
                "Signing key ID ${manifest.signingKeyId} is not in the trusted key store."
            )

        // 3. Rollback Protection (never below the active version)
        if (manifest.feedVersion < currentVersion) {
            // An equal version is no rollback: it is the routine answer when the feed is current,
            // and the caller then downloads nothing. With currentVersion 1045, 1044 and below fail.
            return VerificationResult.Failure(
                "ROLLBACK_ATTEMPT_DETECTED",
                "Manifest version ${manifest.feedVersion} is older than active local version $currentVersion."
            )
        }

        // 4. Check Delta Base Version Compatibility (only when a base version is given)
        if (manifest.isDelta && manifest.previousVersion != null && manifest.previousVersion != currentVersion) {
            // A delta with no previousVersion skips this check and is accepted against any local
            // version.
            return VerificationResult.Failure(
                "INVALID_DELTA_BASE_VERSION",
                "Delta feed requires base version ${manifest.previousVersion}, but local version is $currentVersion."
            )
        }

        // 5. Feed Expiration Protection
        try {
            // Instant.parse needs an ISO-8601 instant. Any other form returns
            // INVALID_EXPIRATION_TIMESTAMP.
            val expiresAt = Instant.parse(manifest.expiresAt)
            val currentInstant = Instant.ofEpochMilli(referenceTimeEpochMs)
            // A reference time equal to expiresAt still passes. Only a strictly later time fails.
            if (currentInstant.isAfter(expiresAt)) {
                return VerificationResult.Failure(
                    "FEED_EXPIRED",
                    "Feed expired at ${manifest.expiresAt}; current time is $currentInstant."
                )
            }
        } catch (e: DateTimeParseException) {
            return VerificationResult.Failure("INVALID_EXPIRATION_TIMESTAMP", "Failed to parse expires_at: ${e.message}")
        }

        // 6. Canonicalize manifest metadata and Verify Signature (ECDSA SHA256withECDSA)
        try {
            // The signature is checked last, so the failure codes above can come from fields not
            // yet authenticated. The signed bytes must match the canonical string exactly as
            // UTF-8, or INVALID_SIGNATURE results.
            val canonicalString = manifest.toCanonicalSigningString()
            val canonicalBytes = canonicalString.toByteArray(Charsets.UTF_8)
            val signatureBytes = Base64.getDecoder().decode(manifest.signature)

            val ecdsa = Signature.getInstance("SHA256withECDSA")
            ecdsa.initVerify(publicKey)
            ecdsa.update(canonicalBytes)

            val isValid = ecdsa.verify(signatureBytes)
            if (!isValid) {
                return VerificationResult.Failure(
                    "INVALID_SIGNATURE",
                    "ECDSA cryptographic signature does not match canonical signing string."
                )
            }
        } catch (e: Exception) {
            // Bad Base64 in the signature and key or algorithm errors all end here under one code.
            return VerificationResult.Failure(
                "SIGNATURE_VERIFICATION_EXCEPTION", 
                e.message ?: "Cryptographic signature validation encountered an unrecoverable error."
            )
        }

        return VerificationResult.Success
    }

    /**
     * Validates the cryptographic SHA-256 checksum and size limits of downloaded payload.
     */
    fun verifyPayloadIntegrity(payloadBytes: ByteArray, computedSha256: String, manifest: ThreatFeedManifest): VerificationResult {
        // 10 * 1024 * 1024 = 10,485,760 bytes. A payload of exactly this size passes.
        val MAX_PAYLOAD_BYTES = 10 * 1024 * 1024 // 10 MB limit check

        // 1. Size constraints protection
        if (payloadBytes.size > MAX_PAYLOAD_BYTES) {
            return VerificationResult.Failure(
                "PAYLOAD_SIZE_EXCEEDED",
                "Payload size exceeds maximum allowed 10MB limit."
            )
        }

        // The size must match exactly, even when it is under the limit.
        if (payloadBytes.size.toLong() != manifest.payloadSize) {
            return VerificationResult.Failure(
                "PAYLOAD_SIZE_MISMATCH",
                "Expected payload size ${manifest.payloadSize} bytes, but received ${payloadBytes.size} bytes."
            )
        }

        // 2. SHA-256 checksum constraint
        val normalizedComputed = computedSha256.lowercase().trim()
        // Case and surrounding whitespace are ignored on both sides, so "AB12" and "ab12 " compare
        // equal.
        val normalizedExpected = manifest.payloadSha256.lowercase().trim()

        if (normalizedComputed != normalizedExpected) {
            return VerificationResult.Failure(
                "PAYLOAD_DIGEST_MISMATCH",
                "Computed SHA-256 ($normalizedComputed) does not match signed manifest ($normalizedExpected)."
            )
        }

        return VerificationResult.Success
    }

    /**
     * Computes the SHA-256 of the payload and validates it against the manifest.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun verifyPayloadIntegrity(payloadBytes: ByteArray, manifest: ThreatFeedManifest): VerificationResult {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(payloadBytes)
        // "%02x" on a Byte gives two lowercase digits per byte (0x0a -> "0a", -1 -> "ff"), so the
        // digest becomes 64 characters.
        val computedHex = hashBytes.joinToString("") { "%02x".format(it) }
        return verifyPayloadIntegrity(payloadBytes, computedHex, manifest)
    }
}
