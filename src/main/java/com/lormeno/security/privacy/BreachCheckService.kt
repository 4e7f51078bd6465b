package com.lormeno.security.privacy

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Breach exposure check evaluator with k-Anonymity hash-prefix logic.
 * Protects email addresses by computing SHA-1 hashes and querying only the first 5 characters.
 */
class BreachCheckService(
    private val provider: BreachCheckProvider? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * An injected provider wins; otherwise the default uses this service's dispatcher.
     */
    private val activeProvider: BreachCheckProvider = provider ?: KAnonymityBreachCheckProvider(ioDispatcher = ioDispatcher)

    /**
     * Checks if the given email is exposed.
     * @throws IllegalArgumentException if the input format is invalid.
     */
    suspend fun checkEmail(email: String): BreachCheckResult = withContext(ioDispatcher) {
        // Trimming and lowercasing make case and whitespace variants hash identically; the check
        // below only requires '@' and '.' somewhere.
        val cleanEmail = email.trim().lowercase()
        if (!cleanEmail.contains("@") || !cleanEmail.contains(".")) {
            throw IllegalArgumentException("Invalid email format: Must be a valid email address.")
        }

        // 1. Derive SHA-1 hash of the normalized email
        val digest = MessageDigest.getInstance("SHA-1")
        val hashBytes = digest.digest(cleanEmail.toByteArray(Charsets.UTF_8))
        // "%02X" gives two uppercase digits per byte, so the 20-byte digest becomes 40 characters,
        // e.g. 0x0A becomes "0A".
        val hashHex = hashBytes.joinToString("") { "%02X".format(it) }

        // 2. Extract the first 5 hex characters to perform prefix lookup
        val prefix = hashHex.take(5)

        // 3. Query the breach provider
        return@withContext activeProvider.checkEmailPrefix(prefix, hashHex)
    }
}
