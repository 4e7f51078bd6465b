/*
 * Fetches threat-feed data with plain HttpURLConnection GET requests and returns each outcome as a
 * Result instead of throwing. fetchManifest turns the JSON manifest into a ThreatFeedManifest. The
 * snapshot and delta methods build URLs from baseUrl and pass them to downloadPayload, which reads
 * the body under a byte cap. Calls share no state; each opens and disconnects its own connection.
 */
package com.lormeno.security.engine.intel

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DefaultThreatFeedApi(
    private val baseUrl: String = "http://10.0.2.2:8000" // Android Emulator alias for localhost
) : ThreatFeedApi {

    /**
     * The whole body runs inside runCatching, so a malformed URL, a network error, a non-200
     * status or a missing required field all end up as Result.failure.
     */
    override fun fetchManifest(currentVersion: Long): Result<ThreatFeedManifest> {
        val endpoint = "$baseUrl/api/v1/threat-intelligence/manifest?current_version=$currentVersion"
        return runCatching {
            val url = URL(endpoint)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Timeouts are in milliseconds: ten seconds to connect and fifteen to read.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "LormeNo-Android-Client/1.4.0")
            try {
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseStr = connection.inputStream.bufferedReader().use { it.readText() }
                    val rootObj = JSONObject(responseStr)
                    val dataObj = rootObj.getJSONObject("data")

                    // Fields read with get* are required and throw JSONException when absent.
                    // Fields read with opt* fall back to schema 1.0, JSON format and a non-delta
                    // feed. previous_version becomes null both when the key is missing and when it
                    // holds JSON null.
                    ThreatFeedManifest(
                        schemaVersion = dataObj.optString("schema_version", "1.0"),
                        feedId = dataObj.getString("feed_id"),
                        feedVersion = dataObj.getLong("feed_version"),
                        previousVersion = if (dataObj.has("previous_version") && !dataObj.isNull("previous_version"))
                            dataObj.getLong("previous_version") else null,
                        releaseTimestamp = dataObj.getString("release_timestamp"),
                        expiresAt = dataObj.getString("expires_at"),
                        payloadFormat = dataObj.optString("payload_format", "JSON"),
                        payloadSize = dataObj.getLong("payload_size"),
                        payloadSha256 = dataObj.getString("payload_sha256"),
                        signingKeyId = dataObj.getString("signing_key_id"),
                        signature = dataObj.getString("signature"),
                        isDelta = dataObj.optBoolean("is_delta", false)
                    )
                } else {
                    throw IllegalStateException("Server returned HTTP $responseCode for threat manifest.")
                }
            } finally {
                // This runs on success and after any exception, so the connection is released
                // before runCatching wraps the outcome.
                connection.disconnect()
            }
        }
    }

    /**
     * downloadUrl is used as a complete address with no baseUrl prefix, and the whole body is held
     * in memory.
     */
    override fun downloadPayload(downloadUrl: String, maxBytes: Long): Result<ByteArray> {
        return runCatching {
            val url = URL(downloadUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            connection.setRequestProperty("User-Agent", "LormeNo-Android-Client/1.4.0")
            try {
                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val input = connection.inputStream
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    val outStream = ByteArrayOutputStream()
                    var downloadedSize = 0L

                    // The running total is checked before each chunk is written, so a body of
                    // exactly maxBytes passes. With maxBytes 10000 and two full 8192-byte reads,
                    // the total reaches 16384 and the call fails.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        downloadedSize += bytesRead
                        if (downloadedSize > maxBytes) {
                            throw IllegalStateException("Downloaded payload exceeded max size limit of $maxBytes bytes.")
                        }
                        outStream.write(buffer, 0, bytesRead)
                    }
                    outStream.toByteArray()
                } else {
                    throw IllegalStateException("Server returned HTTP $responseCode downloading payload.")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * maxBytes is omitted here, so the default declared on ThreatFeedApi applies. The version goes
     * into the path.
     */
    override fun fetchFeedSnapshot(version: Long): Result<ByteArray> {
        val endpoint = "$baseUrl/api/v1/threat-intelligence/feeds/$version"
        return downloadPayload(endpoint)
    }

    /**
     * Works like a snapshot download, but the version is sent as the since query parameter.
     */
    override fun fetchDeltaUpdate(sinceVersion: Long): Result<ByteArray> {
        val endpoint = "$baseUrl/api/v1/threat-intelligence/updates?since=$sinceVersion"
        return downloadPayload(endpoint)
    }
}
