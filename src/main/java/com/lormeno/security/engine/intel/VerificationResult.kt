package com.lormeno.security.engine.intel

/**
 * Result of verifying a threat intelligence payload.
 */
sealed class VerificationResult {
    /** The payload passed verification. */
    data object Success : VerificationResult()

    /**
     * The payload failed verification.
     * @param reason Human-readable rejection justification.
     * @param technicalDetails Underlying cause details.
     */
    data class Failure(
        val reason: String,
        val technicalDetails: String
    ) : VerificationResult()

    val isValid: Boolean
        get() = this is Success

    /**
     * Null only on Success; a Failure joins reason and technicalDetails as "reason:
     * technicalDetails", keeping both in one string.
     */
    val failureReason: String?
        get() = when (this) {
            is Success -> null
            is Failure -> "$reason: $technicalDetails"
        }
}
