package com.lormeno.security.engine.intel

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * Runs stubs/ThreatFeedStub.java on 127.0.0.1 at a free port, over a feed folder of its own that
 * starts with the given files from stubs/threat-feed; the stub's start line gives its signing key.
 */
class ThreatFeedStubProcess(vararg feedFiles: String) : AutoCloseable {
    private val feedDir: File = Files.createTempDirectory("threat-feed").toFile()
    private val process: Process
    val baseUrl: String
    private val keyId: String
    private val publicKeySpki: String

    init {
        feedFiles.forEach { publish(it) }
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/ThreatFeedStub.java", "$port", feedDir.path)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader()
        val startLine = generateSequence { output.readLine() }.firstOrNull { it.startsWith("ThreatFeedStub ") }
            ?: error("ThreatFeedStub did not start")
        val fields = startLine.split(" ")
        baseUrl = fields[1]
        keyId = fields[2].substringAfter("=")
        publicKeySpki = fields[3].substringAfter("=")
    }

    /** Publishes a feed file from stubs/threat-feed on this stub. */
    fun publish(name: String) {
        File("stubs/threat-feed", name).copyTo(File(feedDir, name))
    }

    /** A verifier that trusts this stub's key, registered through the verifier's own API. */
    fun trustingVerifier() = ThreatFeedVerifier().apply { registerPublicKeySpki(keyId, publicKeySpki) }

    override fun close() {
        process.destroy()
        process.waitFor()
        feedDir.deleteRecursively()
    }
}
