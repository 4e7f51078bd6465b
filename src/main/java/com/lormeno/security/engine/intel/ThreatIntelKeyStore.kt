package com.lormeno.security.engine.intel

/**
 * Pinned root key and revoked key identifiers for signature verification.
 */
object ThreatIntelKeyStore {
    /**
     * Key id of the factory-trusted root public key for verifying updates.
     */
    const val ROOT_KEY_ID = "bs-root-intel-2026-v1"
    
    /**
     * The factory-trusted root public key (SPKI Base64), which the verifier registers under
     * ROOT_KEY_ID.
     */
    const val ROOT_PUBLIC_KEY_SPKI = 
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7W6yGf2+g5G0Q6k3Zp8Y4t2vK9rL1xM4P8qN3b0vX5y8T1e9r4w7k2m5p8q0v3x6Y9r2t5w8k1m4p7q0v3=="

    /**
     * Set of revoked key identifiers to block updates signed by these compromised keys.
     */
    val revokedKeyIds = setOf(
        "compromised-key-2025"
    )
}
