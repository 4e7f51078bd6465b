/*
 * Gates each email breach check on a consent flag taken from the preferences repository and runs
 * the work on the injected dispatcher. Only when consent is granted does it call the breach
 * service. Every outcome, including a consent refusal, is both returned and published through one
 * state flow. That flow starts as null and returns to null when cleared. The recommendation list
 * is rebuilt on each call and never touches that shared state.
 */
package com.lormeno.security.privacy

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Repository orchestrating Identity Protection evaluations.
 *
 * Requires the user's breach-check consent (via [PrivacyPreferencesRepository]) before running a check,
 * runs checks on the IO dispatcher and keeps the latest result.
 */
open class IdentityProtectionRepository(
    private val breachService: BreachCheckService,
    private val preferencesRepository: PrivacyPreferencesRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Only this class writes the backing flow. Null means no check has finished since construction
     * or since the last clear.
     */
    private val _latestBreachResult = MutableStateFlow<BreachCheckResult?>(null)
    /**
     * Stream of the most recent breach check result.
     */
    val latestBreachResult: StateFlow<BreachCheckResult?> = _latestBreachResult.asStateFlow()

    /**
     * Checks an email address with the breach check service.
     *
     * @param email the user's email address.
     * @return BreachCheckResult representing success, compromise, or errors.
     */
    open suspend fun checkEmailBreach(email: String): BreachCheckResult = withContext(ioDispatcher) {
        // Consent is read once from the current value at the start of the call, so a consent
        // change made while the service call is running does not affect that check.
        val preferences = preferencesRepository.preferences.value
        // With consent withheld, the breach service is never called, so the email is not passed on
        // by this method.
        if (!preferences.identityBreachConsentGranted) {
            // Only status and disclaimer carry meaning here. The remaining fields are neutral
            // placeholders, so callers should branch on CONSENT_REQUIRED and not on isBreached or
            // incidentCount.
            val failureResult = BreachCheckResult(
                queriedHashPrefix = "",
                isBreached = false,
                incidentCount = 0,
                incidents = emptyList(),
                status = BreachCheckStatus.CONSENT_REQUIRED,
                disclaimer = "Explicit user consent is required before performing identity breach checks."
            )
            // Publishing the refusal replaces any earlier service result, so observers stop seeing
            // old breach data once consent is found missing.
            _latestBreachResult.value = failureResult
            return@withContext failureResult
        }

        // The service result is stored and returned unchanged. If the call throws, the exception
        // reaches the caller and the assignment below is skipped, so the flow keeps its previous
        // value.
        val result = breachService.checkEmail(email)
        // Results from concurrent calls overwrite each other in completion order. For example, if
        // calls A then B start and B finishes first, the flow ends holding A's result.
        _latestBreachResult.value = result
        return@withContext result
    }

    /**
     * Clears the stored breach result.
     */
    open fun clearBreachResult() {
        // Clearing does not cancel a check that is already running. That check's result is written
        // after this reset, and the flow becomes non-null again.
        _latestBreachResult.value = null
    }

    /**
     * Returns static documentation recommendations for identity hygiene.
     */
    fun getIdentitySafetyRecommendations(): List<IdentityRecommendation> {
        // A new list is built on every call, with ten entries in a fixed order. Each id is unique
        // and carries a two-digit sequence number. No entry sets officialHelpUrl, so it keeps its
        // null default.
        return listOf(
            IdentityRecommendation(
                id = "REC_01_UNIQUE_PASSWORDS",
                title = "Use Unique Passwords",
                description = "Never reuse passwords across multiple services. If one website suffers a breach, credential stuffing attacks cannot compromise your other accounts.",
                category = "PASSWORDS"
            ),
            IdentityRecommendation(
                id = "REC_02_PASSWORD_MANAGER",
                title = "Use a Reputable Password Manager",
                description = "Generate and store long, cryptographically random passphrases (16+ characters) so you only need to remember one primary master secret.",
                category = "PASSWORDS"
            ),
            IdentityRecommendation(
                id = "REC_03_ENABLE_MFA",
                title = "Enable Multi-Factor Authentication",
                description = "Activate app-based authenticator codes (TOTP) or hardware FIDO2 security keys instead of SMS wherever supported.",
                category = "AUTHENTICATION"
            ),
            IdentityRecommendation(
                id = "REC_04_ACCOUNT_RECOVERY",
                title = "Audit Account Recovery Methods",
                description = "Review secondary email addresses, backup phone numbers, and emergency recovery codes stored with your critical providers.",
                category = "ACCOUNT_HYGIENE"
            ),
            IdentityRecommendation(
                id = "REC_05_PHISHING_AWARENESS",
                title = "Recognize Suspicious Password Resets",
                description = "Legitimate companies never ask for your password or 2FA codes via email, SMS, or phone calls. Treat unsolicited verification codes as active attack attempts.",
                category = "DEFENSE"
            ),
            IdentityRecommendation(
                id = "REC_06_SECURITY_ACTIVITY_LOGS",
                title = "Review Recent Account Activity",
                description = "Regularly inspect active login sessions, authorized OAuth apps, and device lists in your primary Google, Apple, or Microsoft account settings.",
                category = "AUDITING"
            ),
            IdentityRecommendation(
                id = "REC_07_USE_PASSKEYS",
                title = "Adopt Modern Passkeys",
                description = "Where supported by your device and services, use biometric passkeys (FIDO2 / WebAuthn). Passkeys are inherently immune to credential phishing.",
                category = "AUTHENTICATION"
            ),
            IdentityRecommendation(
                id = "REC_08_ROTATE_EXPOSED",
                title = "Change Reused or Exposed Passwords",
                description = "If an email check confirms your account was involved in a past breach, immediately update the password directly on the affected provider's official portal.",
                category = "REMEDIATION"
            ),
            IdentityRecommendation(
                id = "REC_09_UNVERIFIED_DOMAINS",
                title = "Verify Website Domains Before Typing Credentials",
                description = "Always confirm the exact domain spelling in your browser address bar (e.g. looking out for lookalike homoglyphs or typosquatting domains).",
                category = "DEFENSE"
            ),
            IdentityRecommendation(
                id = "REC_10_OFFICIAL_SETTINGS_LINKS",
                title = "Manage Accounts Through Official Portals Only",
                description = "Access security settings only through verified apps or bookmarks, never through links embedded inside unexpected emails.",
                category = "ACCOUNT_HYGIENE"
            )
        )
    }
}
