/*
 * Client for the account and reputation endpoints. Each public method builds an org.json body,
 * then hands the HTTP method, path, optional bearer token and body to call, together with a lambda
 * that turns the envelope's data into DTOs. call does all I/O on Dispatchers.IO, so callers may
 * invoke it from any coroutine. Every outcome comes back as a NetworkResult rather than an
 * exception, because call catches failures inside the parse lambdas; the lambdas may therefore use
 * throwing getters such as getString on required fields.
 */
package com.lormeno.security.data.remote

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's account API client: JSON over HttpURLConnection, every answer read as an
 * [ApiResponseEnvelope] and mapped onto [NetworkResult]. The system property `lormeno.server.url`,
 * when set, replaces the emulator's alias for the development machine.
 */
class DefaultLormeNoApiService(
    private val baseUrl: String = System.getProperty("lormeno.server.url") ?: "http://10.0.2.2:8000"
) : LormeNoApiService {

    /**
     * The body is {"hashes":[...]} and data must be an array. Every element needs sha256, verdict,
     * confidence and is_known_threat; if any is missing, the whole call ends as a single
     * "Malformed response" Error rather than a partial list. The confidence Double is narrowed to
     * Float.
     */
    override suspend fun checkHashes(hashes: List<String>): NetworkResult<List<HashReputationResultDto>> =
        call("POST", "/api/v1/reputation/hashes", null, JSONObject().put("hashes", JSONArray(hashes))) { data ->
            val items = data as JSONArray
            (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                HashReputationResultDto(
                    sha256 = item.getString("sha256"),
                    verdict = item.getString("verdict"),
                    threat_name = item.stringOrNull("threat_name"),
                    severity = item.stringOrNull("severity"),
                    confidence = item.getDouble("confidence").toFloat(),
                    is_known_threat = item.getBoolean("is_known_threat")
                )
            }
        }

    /**
     * Only the verdict string is kept from the data object; any other fields the server sends are
     * dropped.
     */
    override suspend fun checkUrl(url: String): NetworkResult<String> =
        call("POST", "/api/v1/reputation/url", null, JSONObject().put("url", url)) { data ->
            (data as JSONObject).getString("verdict")
        }

    /**
     * The token is nullable here alone, so a device can be registered without an Authorization
     * header.
     */
    override suspend fun registerDevice(token: String?, request: RegisterDeviceRequestDto): NetworkResult<DeviceResponseDto> {
        // Optional fields are written as JSONObject.NULL because org.json's put with a null value
        // removes the key. This keeps os_version, app_version and license_key present as explicit
        // JSON nulls.
        val body = JSONObject()
            .put("device_identifier", request.device_identifier)
            .put("device_name", request.device_name)
            .put("platform", request.platform)
            .put("device_type", request.device_type)
            .put("os_version", request.os_version ?: JSONObject.NULL)
            .put("app_version", request.app_version ?: JSONObject.NULL)
            .put("license_key", request.license_key ?: JSONObject.NULL)
        // parseDevice is shared with getSubscription, so both read device objects the same way.
        return call("POST", "/api/v1/devices", token, body) { data -> parseDevice(data as JSONObject) }
    }

    /**
     * Uses the same null-to-JSONObject.NULL rule as registerDevice for the optional finding
     * fields.
     */
    override suspend fun storeScanSession(token: String, request: StoreScanSessionRequestDto): NetworkResult<String> {
        // Findings are appended in the order of request.findings, and each Float confidence is
        // widened to Double for JSON.
        val findings = JSONArray()
        request.findings.forEach { finding ->
            findings.put(
                JSONObject()
                    .put("target_type", finding.target_type)
                    .put("target_identifier", finding.target_identifier)
                    .put("target_sha256", finding.target_sha256 ?: JSONObject.NULL)
                    .put("verdict", finding.verdict)
                    .put("severity", finding.severity)
                    .put("threat_name", finding.threat_name ?: JSONObject.NULL)
                    .put("confidence", finding.confidence.toDouble())
                    .put("remediation_guidance", finding.remediation_guidance ?: JSONObject.NULL)
            )
        }
        // Counts, versions and timestamps are passed through as given; no field is checked or
        // converted here.
        val body = JSONObject()
            .put("device_identifier", request.device_identifier)
            .put("scan_type", request.scan_type)
            .put("overall_verdict", request.overall_verdict)
            .put("status", request.status)
            .put("items_checked", request.items_checked)
            .put("items_skipped", request.items_skipped)
            .put("items_failed", request.items_failed)
            .put("engine_version", request.engine_version)
            .put("threat_db_version", request.threat_db_version)
            .put("started_at", request.started_at)
            .put("completed_at", request.completed_at)
            .put("findings", findings)
        // The result is only the server-assigned id of the stored session, read from data.id.
        return call("POST", "/api/v1/scan-sessions", token, body) { data -> (data as JSONObject).getString("id") }
    }

    /**
     * GET with a null body, so call never sets doOutput or a Content-Type header.
     */
    override suspend fun getSubscription(token: String): NetworkResult<SubscriptionResponseDto> =
        call("GET", "/api/v1/subscription", token, null) { data ->
            val root = data as JSONObject
            // plan, entitlements, breakdown and devices are all required; getJSONObject or
            // getJSONArray throws when one is missing, and call turns that into a Malformed Error.
            val plan = root.getJSONObject("plan")
            val entitlements = root.getJSONObject("entitlements")
            val breakdown = entitlements.getJSONObject("breakdown")
            val devices = root.getJSONArray("devices")
            SubscriptionResponseDto(
                plan = PlanDto(
                    name = plan.getString("name"),
                    key = plan.getString("key"),
                    device_limit = plan.getInt("device_limit"),
                    status = plan.getString("status"),
                    expires_at = plan.stringOrNull("expires_at")
                ),
                entitlements = EntitlementsDto(
                    total_allocated = entitlements.getInt("total_allocated"),
                    device_limit = entitlements.getInt("device_limit"),
                    remaining_seats = entitlements.getInt("remaining_seats"),
                    is_limit_reached = entitlements.getBoolean("is_limit_reached"),
                    breakdown = FleetBreakdownDto(
                        desktops = breakdown.getInt("desktops"),
                        laptops = breakdown.getInt("laptops"),
                        tablets = breakdown.getInt("tablets"),
                        mobiles = breakdown.getInt("mobiles")
                    ),
                    summary_text = entitlements.getString("summary_text")
                ),
                devices = (0 until devices.length()).map { parseDevice(devices.getJSONObject(it)) }
            )
        }

    /**
     * Sends one request and reads its envelope. A server that can't be reached is Offline, 401 is
     * Unauthorized, a successful envelope with data is Success; anything else is an Error carrying
     * the envelope's message and the HTTP code.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        parse: (Any) -> T
    ): NetworkResult<T> = withContext(Dispatchers.IO) {
        // The connection is disconnected in the finally block on every exit path, including the
        // early return@withContext results.
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Times out after 10 s to connect and 15 s per read; both timeouts surface as
            // IOException.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "LormeNo-Android-Client/1.4.0")
            // A null token sends no Authorization header; the server answers that with 401.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            // Writing the body and reading responseCode share one try, so an IOException from
            // either one reports Offline.
            val responseCode = try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                connection.responseCode
            } catch (e: IOException) {
                return@withContext NetworkResult.Offline
            }
            // 401 is handled before any body is read, so its envelope message is never seen.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) return@withContext NetworkResult.Unauthorized
            // Error statuses carry their envelope on the error stream.
            val text = (if (responseCode < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // A missing stream makes text null, and parsing "" throws; together with non-JSON
            // bodies, this becomes an Error such as "Server returned HTTP 502."
            val root = runCatching { JSONObject(text ?: "") }.getOrNull()
                ?: return@withContext NetworkResult.Error("Server returned HTTP $responseCode.", responseCode)
            // stringOrNull keeps a JSON null message as null, and isNull treats an explicit null
            // data value as absent.
            val envelope = ApiResponseEnvelope(
                success = root.optBoolean("success", false),
                message = root.stringOrNull("message"),
                data = if (root.isNull("data")) null else root.get("data"),
                error = root.optJSONObject("error")?.let { error ->
                    ApiErrorDetail(code = error.stringOrNull("code"), message = error.stringOrNull("message"))
                }
            )
            val data = envelope.data
            // All three conditions must hold. A 200 with success=false, or one with success=true
            // but no data, falls through to Error.
            if (responseCode in 200..299 && envelope.success && data != null) {
                runCatching { NetworkResult.Success(parse(data)) }.getOrElse {
                    NetworkResult.Error("Malformed response: ${it.message}", responseCode)
                }
            } else {
                // The message is chosen in order: the top-level message, then error.message, then
                // a generic text with the status code.
                NetworkResult.Error(
                    envelope.message ?: envelope.error?.message ?: "Server returned HTTP $responseCode.",
                    responseCode
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * device_name and last_seen_at may be missing or null; every other field is required and
     * throws when absent.
     */
    private fun parseDevice(json: JSONObject) = DeviceResponseDto(
        id = json.getString("id"),
        device_identifier = json.getString("device_identifier"),
        device_name = json.stringOrNull("device_name"),
        platform = json.getString("platform"),
        device_type = json.getString("device_type"),
        status = json.getString("status"),
        last_seen_at = json.stringOrNull("last_seen_at")
    )

    // optString would turn a JSON null into the text "null".
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)
}
