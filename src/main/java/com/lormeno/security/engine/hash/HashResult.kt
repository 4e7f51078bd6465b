package com.lormeno.security.engine.hash

/**
 * Represents the immutable outcome of a file-hash calculation process.
 */
data class HashResult(
    val algorithm: String = "SHA-256",
    val hexDigest: String,
    val bytesProcessed: Long,
    val isCancelled: Boolean = false
)
