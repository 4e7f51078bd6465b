package com.lormeno.security.privacy

/**
 * Abstraction over the backend that looks up breaches by email hash prefix.
 */
interface BreachCheckProvider {
    /**
     * prefix is the first five characters of fullHash, an uppercase 40-character SHA-1 hex string.
     */
    suspend fun checkEmailPrefix(prefix: String, fullHash: String): BreachCheckResult
}
