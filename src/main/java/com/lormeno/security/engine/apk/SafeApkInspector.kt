package com.lormeno.security.engine.apk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream

/**
 * Security-hardened APK metadata and container inspector.
 * Implements streaming protections to thwart ZIP bombs, directory traversals,
 * and resource exhaustion. Never extracts file payloads to the device filesystem.
 */
class SafeApkInspector(
    private val maxEntries: Int = 10000,
    private val maxUncompressedBytes: Long = 500L * 1024L * 1024L, // 500 MB limit
    private val maxCompressionRatio: Int = 100 // 100:1 ratio threshold
) {

    /**
     * Examines a ZIP/APK container stream safely to extract security and installation metadata.
     * Checks the cancellation callback before reading each entry.
     *
     * @param inputStream The stream to analyze.
     * @param isCancelled A callback that returns true if the user pressed stop/cancel.
     */
    fun inspect(inputStream: InputStream, isCancelled: () -> Boolean = { false }): ApkInspectionResult {
        val zipIn = ZipInputStream(inputStream)
        var totalEntries = 0
        var totalUncompressedSize = 0L
        var hasManifest = false
        var dexCount = 0
        var hasEmbeddedExecutable = false
        val foundPermissions = mutableSetOf<String>()
        val fingerprints = mutableListOf<String>()
        val subjects = mutableListOf<String>()
        val foundNativeLibs = mutableSetOf<String>()
        var isDebug = false
        var manifestPackageName: String? = null

        try {
            while (true) {
                // Support cooperative cancellation on every entry loop
                if (isCancelled()) {
                    throw CancellationException("APK inspection cancelled by user.")
                }

                val entry = zipIn.nextEntry ?: break

                totalEntries++

                // protection 1: ZIP bomb entry count limit
                if (totalEntries > maxEntries) {
                    return ApkInspectionResult.Corrupted(
                        error = "ZIP_BOMB_ENTRY_LIMIT_EXCEEDED",
                        message = "Archive contains more than $maxEntries entries ($totalEntries detected)."
                    )
                }

                // protection 2: Prevent path traversal and absolute path attacks
                val entryName = entry.name
                // Any ".." rejects the entry, including harmless names such as "a..b".
                if (entryName.contains("..") || entryName.startsWith("/") || entryName.startsWith("\\")) {
                    return ApkInspectionResult.Corrupted(
                        error = "PATH_TRAVERSAL_DETECTED",
                        message = "Suspicious relative path detected in entry: $entryName"
                    )
                }

                // protection 3: Compression bomb sizes and ratios
                val entrySize = entry.size // uncompressed size
                val compressedSize = entry.compressedSize // compressed size
                // ZipInputStream reports -1 for sizes it only learns from a trailing data
                // descriptor, so the ratio check runs only when both header sizes are known.
                if (compressedSize > 0 && entrySize > 0) {
                    val ratio = entrySize / compressedSize
                    // Integer division, e.g. a 20 MB entry stored in 100 KB gives 20971520 /
                    // 102400 = 204, which is over 100 and over 10 MB, so it is flagged. Entries of
                    // 10 MB or less pass at any ratio.
                    if (ratio > maxCompressionRatio && entrySize > 10L * 1024L * 1024L) {
                        return ApkInspectionResult.Corrupted(
                            error = "DECOMPRESSION_BOMB_SUSPECTED",
                            message = "Unreasonable compression ratio ($ratio:1) on entry $entryName"
                        )
                    }
                }

                // Stream parse the content in limited memory chunks
                var bytesReadForEntry = 0L
                val buffer = ByteArray(4096)
                val isInteresting = isInterestedEntry(entryName)
                val entryBytesBuffer = if (isInteresting) ByteArrayOutputStream() else null

                while (true) {
                    val r = zipIn.read(buffer)
                    if (r == -1) break

                    bytesReadForEntry += r
                    // The total counts bytes actually inflated rather than the header's claimed
                    // size, so a header that understates the size cannot get past the limit.
                    totalUncompressedSize += r

                    // protection 4: Maximum sum decompressed file-size bytes limit
                    if (totalUncompressedSize > maxUncompressedBytes) {
                        return ApkInspectionResult.Corrupted(
                            error = "MAX_DECOMPRESSED_SIZE_EXCEEDED",
                            message = "Archive uncompressed size exceeded $maxUncompressedBytes bytes."
                        )
                    }

                    // Only manifest and signature entries are kept in memory. Other entries are
                    // drained and discarded, and the shared total limit also caps how much is
                    // buffered.
                    entryBytesBuffer?.write(buffer, 0, r)
                }
                // Drains any rest of the entry so nextEntry starts at the following header.
                zipIn.closeEntry()

                // Parse valuable headers
                val lowerName = entryName.lowercase()
                when {
                    lowerName == "androidmanifest.xml" -> {
                        hasManifest = true
                        if (entryBytesBuffer != null) {
                            val manifestData = parseBinaryManifest(entryBytesBuffer.toByteArray())
                            foundPermissions.addAll(manifestData.permissions)
                            manifestPackageName = manifestData.packageName
                        }
                    }
                    lowerName.startsWith("classes") && lowerName.endsWith(".dex") -> {
                        dexCount++
                    }
                    lowerName.startsWith("lib/") -> {
                        // Splits the original-case name. "lib/arm64-v8a/libfoo.so" records
                        // "arm64-v8a", while a bare "lib/x" with no file segment is skipped.
                        val parts = entryName.split("/")
                        if (parts.size >= 3) {
                            foundNativeLibs.add(parts[1])
                        }
                    }
                    lowerName.startsWith("meta-inf/") && (lowerName.endsWith(".rsa") || lowerName.endsWith(".dsa") || lowerName.endsWith(".ec")) -> {
                        if (entryBytesBuffer != null) {
                            val certData = parseCertificates(entryBytesBuffer.toByteArray())
                            fingerprints.addAll(certData.fingerprints)
                            subjects.addAll(certData.subjects)
                            if (certData.isDebugKey) {
                                isDebug = true
                            }
                        }
                    }
                    // Detection goes by file extension under assets/ only, and the contents are
                    // never examined.
                    lowerName.startsWith("assets/") && (lowerName.endsWith(".apk") || lowerName.endsWith(".dex") || lowerName.endsWith(".elf") || lowerName.endsWith(".so")) -> {
                        hasEmbeddedExecutable = true
                    }
                }
            }

            // Reached only after the whole archive was read without any limit tripping.
            if (!hasManifest) {
                return ApkInspectionResult.NotAnApk(
                    error = "Archive does not contain AndroidManifest.xml. Not a standard Android application package."
                )
            }

            return ApkInspectionResult.Success(
                packageName = manifestPackageName ?: "unknown.package", // Fallbacks
                versionCode = 1L,
                versionName = "1.0",
                declaredPermissions = foundPermissions,
                signingCertFingerprints = fingerprints,
                signingCertSubjects = subjects,
                isDebugSigned = isDebug,
                nativeLibraries = foundNativeLibs,
                dexFileCount = dexCount,
                totalArchiveEntries = totalEntries,
                totalUncompressedBytes = totalUncompressedSize,
                hasSuspiciousHiddenPayloads = hasEmbeddedExecutable
            )

        } catch (e: Exception) {
            // CancellationException is an Exception, so it is rethrown here to reach the caller as
            // a cancellation instead of becoming a Corrupted result.
            if (e is CancellationException) throw e
            return ApkInspectionResult.Corrupted(
                error = "MALFORMED_ARCHIVE_HEADER",
                message = e.message ?: "Failed to parse archive stream safely."
            )
        } finally {
            // A failure while closing is swallowed so it cannot replace the result already being
            // returned.
            try {
                zipIn.close()
            } catch (ignored: Exception) {}
        }
    }

    private fun isInterestedEntry(name: String): Boolean {
        val lower = name.lowercase()
        return lower == "androidmanifest.xml" || (lower.startsWith("meta-inf/") && (lower.endsWith(".rsa") || lower.endsWith(".dsa") || lower.endsWith(".ec")))
    }

    private fun parseCertificates(certBytes: ByteArray): CertParseResult {
        val fingerprints = mutableListOf<String>()
        val subjects = mutableListOf<String>()
        var isDebug = false

        try {
            val certFactory = CertificateFactory.getInstance("X.509")
            val certs = certFactory.generateCertificates(ByteArrayInputStream(certBytes))
            for (cert in certs) {
                if (cert is X509Certificate) {
                    // Fingerprint calculation
                    val sha256Md = MessageDigest.getInstance("SHA-256")
                    // SHA-256 over the DER encoding, formatted as 64 lowercase hex characters.
                    val rawHash = sha256Md.digest(cert.encoded)
                    val formatted = StringBuilder(rawHash.size * 2)
                    for (b in rawHash) {
                        // Masking with 0xff keeps negative bytes from sign-extending, so -1 prints
                        // as "ff".
                        formatted.append(String.format("%02x", b.toInt() and 0xff))
                    }
                    fingerprints.add(formatted.toString())

                    val subject = cert.subjectX500Principal.name
                    subjects.add(subject)

                    // Debug certificates are recognized by their subject name
                    if (subject.contains("androiddebugkey", ignoreCase = true) ||
                        subject.contains("Android Debug", ignoreCase = true)) {
                        // One matching certificate in the file is enough to mark the whole result
                        // as debug.
                        isDebug = true
                    }
                }
            }
        } catch (e: Exception) {
            // Safely fail on certification extractions
        }
        // On a parse error, the certificates gathered before the failure are still returned.
        return CertParseResult(fingerprints, subjects, isDebug)
    }

    private fun parseBinaryManifest(bytes: ByteArray): ManifestParseResult {
        val permissions = mutableSetOf<String>()
        var packageName: String? = null
        
        try {
            // ISO-8859-1 maps every byte to exactly one char, so decoding never fails and byte
            // positions are kept. A compiled manifest keeps its text in a string pool, often as
            // UTF-16, so the pool's strings are scanned too.
            val compiled = runCatching { readCompiledManifest(bytes) }.getOrDefault(emptyList<String>() to null)
            val manifestText = String(bytes, Charsets.ISO_8859_1) + "\n" + compiled.first.joinToString("\n")
            // Lightweight string scanning for binary AXML tags:
            // Finds standard permissions like android.permission.INTERNET
            val permRegex = Regex("android\\.permission\\.[A-Z0-9_]+")
            val matches = permRegex.findAll(manifestText)
            for (m in matches) {
                permissions.add(m.value)
            }

            // Finds standard package tag in the root inside binary manifest
            val pkgRegex = Regex("package=\"([a-zA-Z0-9_\\.]+)\"")
            // Only the first package attribute found is used.
            val pkgMatch = pkgRegex.find(manifestText)
            if (pkgMatch != null) {
                packageName = pkgMatch.groupValues[1]
            }
            packageName = packageName ?: compiled.second
        } catch (e: Exception) {
            // Safely ignore
        }

        return ManifestParseResult(packageName, permissions)
    }

    /**
     * Reads a compiled (binary XML) manifest: the strings of its string pool, UTF-8 or UTF-16, and the
     * root manifest element's package attribute. A text manifest gives no strings and no package.
     */
    private fun readCompiledManifest(bytes: ByteArray): Pair<List<String>, String?> {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val strings = mutableListOf<String>()
        if (bytes.size < 8 || buf.getShort(0).toInt() != 0x0003) return strings to null
        var chunk = 8
        while (chunk + 8 <= bytes.size) {
            val type = buf.getShort(chunk).toInt()
            val size = buf.getInt(chunk + 4)
            if (size <= 0) break
            if (type == 0x0001) {
                // String pool: offsets follow the header; UTF-8 strings lead with char and byte
                // counts, UTF-16 ones with a char count, each one or two units long.
                val isUtf8 = buf.getInt(chunk + 16) and 0x100 != 0
                val stringsStart = chunk + buf.getInt(chunk + 20)
                for (i in 0 until buf.getInt(chunk + 8)) {
                    var at = stringsStart + buf.getInt(chunk + buf.getShort(chunk + 2) + i * 4)
                    if (isUtf8) {
                        at += if (bytes[at].toInt() and 0x80 != 0) 2 else 1
                        var length = bytes[at].toInt() and 0xff
                        if (length and 0x80 != 0) length = (length and 0x7f shl 8) or (bytes[++at].toInt() and 0xff)
                        strings += String(bytes, at + 1, length, Charsets.UTF_8)
                    } else {
                        var length = buf.getShort(at).toInt() and 0xffff
                        if (length and 0x8000 != 0) length = (length and 0x7fff shl 16) or (buf.getShort(at + 2).toInt() and 0xffff).also { at += 2 }
                        strings += String(bytes, at + 2, length * 2, Charsets.UTF_16LE)
                    }
                }
            } else if (type == 0x0102 && strings.getOrNull(buf.getInt(chunk + 20)) == "manifest") {
                // Start element: attributes of attributeSize bytes each, holding the name and raw
                // value as string-pool indexes.
                val attributes = chunk + 16 + buf.getShort(chunk + 24)
                for (i in 0 until buf.getShort(chunk + 28)) {
                    val attribute = attributes + i * buf.getShort(chunk + 26)
                    if (strings.getOrNull(buf.getInt(attribute + 4)) == "package") return strings to strings.getOrNull(buf.getInt(attribute + 8))
                }
            }
            chunk += size
        }
        return strings to null
    }

    private data class CertParseResult(val fingerprints: List<String>, val subjects: List<String>, val isDebugKey: Boolean)
    private data class ManifestParseResult(val packageName: String?, val permissions: Set<String>)
}
