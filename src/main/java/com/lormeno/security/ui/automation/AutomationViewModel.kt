/*
 * Exposes the automation screen's state as a read-only StateFlow and turns user actions into calls
 * on a SecurityTaskCoordinator. At construction it reads every setting and both history lists
 * once. It then keeps the two lists current by collecting repository flows for the view model's
 * lifetime. Setting changes follow one order: copy the config from state, publish it to the UI
 * state, then hand it to the coordinator.
 */
package com.lormeno.security.ui.automation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.automation.ScheduleCadence
import com.lormeno.security.automation.SecurityTaskCoordinator
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutomationViewModel(
    private val coordinator: SecurityTaskCoordinator
) : ViewModel() {

    /**
     * Every mutation replaces the whole value with a copy, so collectors see a new snapshot rather
     * than an in-place change.
     */
    private val _uiState = MutableStateFlow(AutomationUiState())
    val uiState: StateFlow<AutomationUiState> = _uiState.asStateFlow()

    /**
     * The synchronous load runs first so settings appear at once; the collectors started after it
     * overwrite only taskRecords and securityEvents when their flows emit.
     */
    init {
        loadCurrentState()
        observeData()
    }

    /**
     * Reads from three repositories on the calling thread; after this, settings in state change
     * only through this class's update methods.
     */
    private fun loadCurrentState() {
        val scanConfig = coordinator.taskRepository.getScanConfig()
        val privacyConfig = coordinator.taskRepository.getPrivacyConfig()
        val notifPrefs = coordinator.notificationPolicyRepo.getPreferences()
        val records = coordinator.taskRepository.getAllRecords()
        val events = coordinator.eventRepository.getAllEvents()

        _uiState.value = _uiState.value.copy(
            scanConfig = scanConfig,
            privacyConfig = privacyConfig,
            notificationPrefs = notifPrefs,
            taskRecords = records,
            securityEvents = events
        )
    }

    private fun observeData() {
        // Each flow gets its own coroutine because collect suspends until its flow ends, so a
        // single coroutine would never reach the second collector while the first flow stays open;
        // both stop when viewModelScope is cancelled.
        viewModelScope.launch {
            coordinator.taskRepository.recordsFlow.collect { records ->
                _uiState.value = _uiState.value.copy(taskRecords = records)
            }
        }
        viewModelScope.launch {
            coordinator.eventRepository.eventsFlow.collect { events ->
                _uiState.value = _uiState.value.copy(securityEvents = events)
            }
        }
    }

    fun selectTab(index: Int) {
        _uiState.value = _uiState.value.copy(selectedTab = index)
    }

    fun updateScanCadence(cadence: ScheduleCadence) {
        // Builds on the config held in UI state, so fields set by earlier calls, such as the
        // preferred hour, are kept.
        val newConfig = _uiState.value.scanConfig.copy(cadence = cadence)
        _uiState.value = _uiState.value.copy(scanConfig = newConfig)
        coordinator.updateScanSchedule(newConfig)
        // An underscored constant such as MANUAL_ONLY reads "manual only".
        showNotice("Scan schedule updated to ${cadence.name.lowercase().replace('_', ' ')}")
    }

    /**
     * Unlike the cadence updates, this and the two toggles below change the schedule without
     * setting a notice.
     */
    fun updateScanPreferredHour(hour: Int) {
        val newConfig = _uiState.value.scanConfig.copy(preferredHourOfDay = hour)
        _uiState.value = _uiState.value.copy(scanConfig = newConfig)
        coordinator.updateScanSchedule(newConfig)
    }

    fun toggleScanChargingRequirement(requiresCharging: Boolean) {
        val newConfig = _uiState.value.scanConfig.copy(requiresCharging = requiresCharging)
        _uiState.value = _uiState.value.copy(scanConfig = newConfig)
        coordinator.updateScanSchedule(newConfig)
    }

    fun toggleScanUnmeteredRequirement(requiresUnmetered: Boolean) {
        val newConfig = _uiState.value.scanConfig.copy(requiresUnmeteredNetwork = requiresUnmetered)
        _uiState.value = _uiState.value.copy(scanConfig = newConfig)
        coordinator.updateScanSchedule(newConfig)
    }

    fun updatePrivacyCadence(cadence: ScheduleCadence) {
        val newConfig = _uiState.value.privacyConfig.copy(cadence = cadence)
        _uiState.value = _uiState.value.copy(privacyConfig = newConfig)
        coordinator.updatePrivacySchedule(newConfig)
        showNotice("Privacy audit schedule updated")
    }

    /**
     * Callers pass a function from the current preferences to new ones, so they can change one
     * field without rebuilding the rest; the result is both shown and sent to the coordinator.
     */
    fun updateNotificationPreferences(transform: (NotificationPreferences) -> NotificationPreferences) {
        val newPrefs = transform(_uiState.value.notificationPrefs)
        _uiState.value = _uiState.value.copy(notificationPrefs = newPrefs)
        coordinator.updateNotificationPreferences(newPrefs)
    }

    fun triggerImmediateScan() {
        // The ?. call skips the trigger when scheduler is null.
        coordinator.scheduler?.triggerImmediateScan()
        showNotice("Immediate background security scan enqueued.")
    }

    fun triggerImmediatePrivacyAssessment() {
        coordinator.scheduler?.triggerImmediatePrivacyAssessment()
        showNotice("Immediate background privacy audit enqueued.")
    }

    /**
     * Clears both repositories but leaves taskRecords and securityEvents in state untouched here;
     * those lists change only if the collected flows emit afterwards.
     */
    fun clearHistory() {
        coordinator.taskRepository.clearHistory()
        coordinator.eventRepository.clearHistory()
        showNotice("Task execution and security event history cleared.")
    }

    /**
     * Like dismissEvent below, this changes the repository only; any change reaches the state
     * through the eventsFlow collector.
     */
    fun markEventRead(eventId: String) {
        coordinator.eventRepository.markAsRead(eventId)
    }

    fun dismissEvent(eventId: String) {
        coordinator.eventRepository.dismissEvent(eventId)
    }

    fun dismissNotice() {
        _uiState.value = _uiState.value.copy(userNotice = null)
    }

    /**
     * A new message replaces any pending one: there is a single slot, not a queue.
     */
    private fun showNotice(message: String) {
        _uiState.value = _uiState.value.copy(userNotice = message)
    }

    companion object {
        /**
         * Builds the view model around the coordinator that getInstance returns for the given
         * context.
         */
        fun createDefault(context: Context): AutomationViewModel {
            val coordinator = SecurityTaskCoordinator.getInstance(context)
            return AutomationViewModel(coordinator)
        }
    }
}
