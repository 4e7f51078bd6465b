/*
 * Declares the remote threat feed calls, each returning a Result: the manifest, delta or snapshot
 * bytes by version, and URL payload downloads.
 */
package com.lormeno.security.engine.intel

interface ThreatFeedApi {
    fun fetchManifest(currentVersion: Long = 0L): Result<ThreatFeedManifest>

    fun fetchDeltaUpdate(
        sinceVersion: Long,
    ): Result<ByteArray>

    fun fetchFeedSnapshot(
        version: Long,
    ): Result<ByteArray>

    /**
     * maxBytes defaults to 50 MiB.
     */
    fun downloadPayload(
        downloadUrl: String,
        maxBytes: Long = 50L * 1024L * 1024L,
    ): Result<ByteArray>
}
