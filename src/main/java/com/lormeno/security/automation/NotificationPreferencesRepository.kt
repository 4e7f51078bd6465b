/*
 * Keeps the current notification preferences in a state flow, so collectors see each change and
 * callers can read the latest value directly. Every setter goes through updatePreferences, which
 * replaces the whole value with a changed copy, so fields a setter does not name keep their
 * values.
 */
package com.lormeno.security.automation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NotificationPreferencesRepository(
    initialPreferences: NotificationPreferences = NotificationPreferences()
) {
    private val _preferencesFlow = MutableStateFlow(initialPreferences)
    val preferencesFlow: StateFlow<NotificationPreferences> = _preferencesFlow.asStateFlow()

    fun getPreferences(): NotificationPreferences = _preferencesFlow.value

    /**
     * A StateFlow skips a value equal to the current one, and data class equality compares every
     * field, so setting a field to its present value notifies no collector.
     */
    fun updatePreferences(update: (NotificationPreferences) -> NotificationPreferences) {
        _preferencesFlow.value = update(_preferencesFlow.value)
    }

    fun setSecurityAlertsEnabled(enabled: Boolean) {
        updatePreferences { it.copy(securityAlertsEnabled = enabled) }
    }

    fun setScanActivityEnabled(enabled: Boolean) {
        updatePreferences { it.copy(scanActivityEnabled = enabled) }
    }

    fun setProtectionUpdatesEnabled(enabled: Boolean) {
        updatePreferences { it.copy(protectionUpdatesEnabled = enabled) }
    }

    fun setScheduledRemindersEnabled(enabled: Boolean) {
        updatePreferences { it.copy(scheduledRemindersEnabled = enabled) }
    }

    fun setInformationalNotificationsEnabled(enabled: Boolean) {
        updatePreferences { it.copy(informationalNotificationsEnabled = enabled) }
    }

    /**
     * Passing only false still rewrites both hours to 22 and 7, so it resets any custom window.
     */
    fun setQuietHours(enabled: Boolean, startHour: Int = 22, endHour: Int = 7) {
        updatePreferences {
            it.copy(
                quietHoursEnabled = enabled,
                quietHoursStartHour = startHour,
                quietHoursEndHour = endHour
            )
        }
    }

    fun setRedactLockScreenContent(redact: Boolean) {
        updatePreferences { it.copy(redactLockScreenContent = redact) }
    }
}
