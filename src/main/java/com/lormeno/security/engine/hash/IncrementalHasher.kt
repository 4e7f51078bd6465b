package com.lormeno.security.engine.hash

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Buffer-driven SHA-256 hasher.
 *
 * Reads the input in fixed-size chunks into a standard system [MessageDigest], so the
 * whole input never has to be held in memory. Reports progress via functional callbacks.
 */
class IncrementalHasher(private val bufferSize: Int = DEFAULT_BUFFER_SIZE) {

    /**
     * Calculates a SHA-256 digest by streaming data in chunks from [inputStream].
     *
     * @param inputStream Source input stream to read data from.
     * @param totalBytes Total known byte size of the input for progress reporting.
     *                   Pass 0 or null if unknown; no progress is reported then.
     * @param onProgress Callback reporting `(bytesProcessed, progressPercent)` where
     *                   progressPercent is a normalized float in [0.0, 1.0].
     * @param isCancelled Checker callback checking if the caller requested cancellation.
     * @return The calculated [HashResult] containing the Hex digest.
     * @throws CancellationException When [isCancelled] returns true during processing.
     */
    fun hashStream(
        inputStream: InputStream,
        totalBytes: Long? = null,
        onProgress: ((bytesProcessed: Long, progressPercent: Float) -> Unit)? = null,
        isCancelled: () -> Boolean = { false }
    ): HashResult {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(bufferSize)
        var totalRead = 0L
        var read: Int

        try {
            while (true) {
                // Check if task was cancelled during the tight read loop
                if (isCancelled()) {
                    // Checked before every read, so cancellation throws instead of returning a
                    // partial digest; the finally block still closes the stream.
                    throw CancellationException("Hash calculation was cancelled by user.")
                }

                read = inputStream.read(buffer)
                if (read == -1) break

                digest.update(buffer, 0, read)
                totalRead += read

                // Report progress
                if (onProgress != null && totalBytes != null && totalBytes > 0) {
                    // Clamped because the stream may yield more than totalBytes: 3 of 4 bytes
                    // gives 0.75, while 5 of 4 gives 1.0.
                    val pct = (totalRead.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
                    onProgress(totalRead, pct)
                }
            }
        } finally {
            // Ensure stream is closed regardless of read results or cancellation
            try {
                // Close failures are swallowed so they never replace a read error or
                // CancellationException already propagating.
                inputStream.close()
            } catch (ignore: Exception) {
            }
        }

        // Convert raw bytes to a hex string
        val digestBytes = digest.digest()
        val hexString = StringBuilder(digestBytes.size * 2).apply {
            for (b in digestBytes) {
                // Masking with 0xff maps a signed byte to 0..255, so -1 prints as "ff"; 32 digest
                // bytes give 64 hex characters.
                append(String.format("%02x", b.toInt() and 0xff))
            }
        }.toString()

        // Always false here, since a cancelled run throws instead of returning.
        return HashResult(
            algorithm = "SHA-256",
            hexDigest = hexString,
            bytesProcessed = totalRead,
            isCancelled = false
        )
    }

    /**
     * Convenience method for hashing in-memory byte arrays directly.
     */
    fun hashBytes(bytes: ByteArray): HashResult {
        // No progress callback is passed; an empty array yields bytesProcessed 0.
        return hashStream(
            inputStream = ByteArrayInputStream(bytes),
            totalBytes = bytes.size.toLong()
        )
    }
}
