/*
 * Keeps security events in memory keyed by eventId and mirrors them as a newest-first list in a
 * StateFlow for observers. Recording, clearing, and any read or dismiss call that finds its event
 * change the map first and then republish a freshly sorted snapshot. Recording also trims the map
 * to maxCapacity before publishing.
 */
package com.lormeno.security.automation

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Responsible for maintaining in-memory tracking, retention limits,
 * and read-state history of security events.
 */
class SecurityEventRepository(private val maxCapacity: Int = 100) {
    private val eventsMap = ConcurrentHashMap<String, SecurityEvent>()
    private val _eventsFlow = MutableStateFlow<List<SecurityEvent>>(emptyList())
    val eventsFlow: StateFlow<List<SecurityEvent>> = _eventsFlow.asStateFlow()

    fun recordEvent(event: SecurityEvent) {
        // A repeated eventId overwrites the earlier entry, so the map size is unchanged.
        eventsMap[event.eventId] = event
        enforceRetention()
        publish()
    }

    fun getAllEvents(): List<SecurityEvent> {
        return eventsMap.values.sortedByDescending { it.timestampEpochMs }
    }

    fun getEventById(eventId: String): SecurityEvent? = eventsMap[eventId]

    fun markAsRead(eventId: String) {
        val event = eventsMap[eventId] ?: return
        eventsMap[eventId] = event.copy(isRead = true)
        publish()
    }

    fun dismissEvent(eventId: String) {
        val event = eventsMap[eventId] ?: return
        eventsMap[eventId] = event.copy(isDismissed = true)
        publish()
    }

    fun clearHistory() {
        eventsMap.clear()
        publish()
    }

    private fun enforceRetention() {
        // With maxCapacity 100 and 101 entries, the single oldest timestamp is evicted, even when
        // it belongs to the event just recorded.
        if (eventsMap.size > maxCapacity) {
            val oldestToRemove = eventsMap.values
                .sortedBy { it.timestampEpochMs }
                .take(eventsMap.size - maxCapacity)
            for (e in oldestToRemove) {
                eventsMap.remove(e.eventId)
            }
        }
    }

    private fun publish() {
        _eventsFlow.value = getAllEvents()
    }
}
