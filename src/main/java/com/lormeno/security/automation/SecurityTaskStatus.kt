/*
 * States a security task can report, from scheduling through finishing or unavailability.
 */
package com.lormeno.security.automation

enum class SecurityTaskStatus {
    SCHEDULED,
    ENQUEUED,
    RUNNING,
    SUCCEEDED,
    SUCCEEDED_WITH_LIMITATIONS,
    RETRYING,
    DEFERRED,
    FAILED,
    CANCELLED,
    UNAVAILABLE
}
