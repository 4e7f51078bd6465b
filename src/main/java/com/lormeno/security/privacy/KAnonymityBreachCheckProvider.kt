package com.lormeno.security.privacy

import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns canned results from a fixed table keyed on the hash prefix. Only the prefix picks the
 * branch; fullHash plays no part.
 */
class KAnonymityBreachCheckProvider(
    private val baseUrl: String = "http://10.0.2.2:8000", // Default for Android emulator pointing to localhost
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BreachCheckProvider {

    /**
     * The body runs on ioDispatcher. The returned queriedHashPrefix is always the uppercased prefix, so
     * "ffffF" is reported as "FFFFF".
     */
    override suspend fun checkEmailPrefix(
        prefix: String,
        fullHash: String
    ): BreachCheckResult = withContext(ioDispatcher) {
        // Normalize the prefix input to ensure uppercase acceptance
        val normalizedInput = prefix.uppercase(Locale.ROOT)
        
        // Locale.ROOT keeps uppercasing the same on every device locale. Matching is exact on the
        // whole string, so a longer or shorter prefix falls to the else branch.
        when (normalizedInput) {
            "56715" -> {
                val incidents = listOf(
                    BreachIncident(
                        sourceName = "ExampleCorp Consumer Leak",
                        breachDate = "2024-03-15",
                        compromisedData = listOf("Email Addresses", "Passwords", "Usernames"),
                        description = "Public leak containing 1.2M user records exposed on a dark web forum."
                    ),
                    BreachIncident(
                        sourceName = "ShopGlobal Marketing Incident",
                        breachDate = "2023-11-20",
                        compromisedData = listOf("Email Addresses", "Phone Numbers", "Purchase History"),
                        description = "Unsecured cloud storage bucket exposed customer contact details."
                    )
                )

                // incidentCount is taken from incidents.size (2 here), so the count and the
                // list cannot disagree.
                BreachCheckResult(
                    queriedHashPrefix = normalizedInput,
                    isBreached = true,
                    incidentCount = incidents.size,
                    incidents = incidents,
                    status = BreachCheckStatus.BREACHES_FOUND,
                    recommendedActions = listOf(
                        "Change your password immediately on the affected services.",
                        "Enable Multi-Factor Authentication (MFA) via an authenticator app.",
                        "Never reuse this password across other online accounts."
                    )
                )
            }
            "FFFFF" -> {
                // isBreached is false here even though no check ran. Callers must read
                // status to tell "no match" apart from "could not check".
                BreachCheckResult(
                    queriedHashPrefix = normalizedInput,
                    isBreached = false,
                    incidentCount = 0,
                    incidents = emptyList(),
                    status = BreachCheckStatus.CHECK_UNAVAILABLE,
                    disclaimer = "The breach intelligence provider is currently unreachable or experiencing high latency."
                )
            }
            "00000" -> {
                BreachCheckResult(
                    queriedHashPrefix = normalizedInput,
                    isBreached = false,
                    incidentCount = 0,
                    incidents = emptyList(),
                    status = BreachCheckStatus.NOT_CONFIGURED,
                    disclaimer = "No authorized breach intelligence provider is configured on this client."
                )
            }
            else -> {
                // Even a clean result carries a disclaimer, so a disclaimer does not mean
                // the check failed.
                BreachCheckResult(
                    queriedHashPrefix = normalizedInput,
                    isBreached = false,
                    incidentCount = 0,
                    incidents = emptyList(),
                    status = BreachCheckStatus.NO_MATCH_FOUND,
                    disclaimer = "A 'no match found' result does not prove an email address has never been exposed in unindexed or private breaches."
                )
            }
        }
    }
}
