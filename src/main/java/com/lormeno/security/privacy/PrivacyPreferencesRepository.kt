/*
 * Keeps the user's privacy settings in a StateFlow that is loaded once from SharedPreferences at
 * construction. Each setter replaces the flow value first and then writes the same field to
 * storage. With neither prefs nor context given, it works only in memory.
 */
package com.lormeno.security.privacy

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * SharedPreferences-backed store for the user's privacy settings.
 */
open class PrivacyPreferencesRepository(
    private val context: Context? = null,
    private val prefs: SharedPreferences? = null
) {

    /**
     * An injected SharedPreferences takes priority over the context. If both are null, this
     * returns null and every write below is skipped.
     */
    private fun getSharedPrefs(): SharedPreferences? {
        return prefs ?: context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val _preferences = MutableStateFlow(loadPreferences())
    val preferences: StateFlow<PrivacyUserPreferences> = _preferences.asStateFlow()

    private fun loadPreferences(): PrivacyUserPreferences {
        // Keys that have never been saved read as false, 30, false and true.
        val sp = getSharedPrefs() ?: return PrivacyUserPreferences()
        return PrivacyUserPreferences(
            identityBreachConsentGranted = sp.getBoolean(KEY_BREACH_CONSENT, false),
            privacyRetentionDays = sp.getInt(KEY_RETENTION_DAYS, 30),
            allowPrivacyDiagnostics = sp.getBoolean(KEY_DIAGNOSTICS, false),
            autoPurgeStaleFindings = sp.getBoolean(KEY_AUTO_PURGE, true)
        )
    }

    /**
     * Persists the user's identity breach monitoring consent.
     */
    open fun setIdentityBreachConsent(granted: Boolean) {
        // Collectors see the new value at once, while apply() writes to disk in the background.
        _preferences.value = _preferences.value.copy(identityBreachConsentGranted = granted)
        getSharedPrefs()?.edit()?.putBoolean(KEY_BREACH_CONSENT, granted)?.apply()
    }

    /**
     * Saves the retention period in days.
     */
    open fun setRetentionDays(days: Int) {
        // Any Int is stored as given, including zero or negative values.
        _preferences.value = _preferences.value.copy(privacyRetentionDays = days)
        getSharedPrefs()?.edit()?.putInt(KEY_RETENTION_DAYS, days)?.apply()
    }

    /**
     * Saves user's diagnostics preference.
     */
    open fun setAllowDiagnostics(allowed: Boolean) {
        _preferences.value = _preferences.value.copy(allowPrivacyDiagnostics = allowed)
        getSharedPrefs()?.edit()?.putBoolean(KEY_DIAGNOSTICS, allowed)?.apply()
    }

    /**
     * Clears all preferences data.
     */
    open fun clearAllPreferences() {
        // clear() removes every key, so the next load gets the getX defaults in loadPreferences.
        _preferences.value = PrivacyUserPreferences()
        getSharedPrefs()?.edit()?.clear()?.apply()
    }

    /**
     * These names are what sits on disk, so renaming one leaves existing saved values unread.
     */
    companion object {
        private const val PREFS_NAME = "lormeno_privacy_preferences"
        private const val KEY_BREACH_CONSENT = "identity_breach_consent_granted"
        private const val KEY_RETENTION_DAYS = "privacy_retention_days"
        private const val KEY_DIAGNOSTICS = "allow_privacy_diagnostics"
        private const val KEY_AUTO_PURGE = "auto_purge_stale_findings"
    }
}
