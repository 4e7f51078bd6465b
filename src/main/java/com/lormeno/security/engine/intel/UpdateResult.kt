/*
 * Models the four possible outcomes of an intel update as a sealed hierarchy, so `when` over it
 * can be exhaustive. Every case except Success reports the version still active.
 */
package com.lormeno.security.engine.intel

sealed class UpdateResult {
    data class Success(
        val newVersion: Long,
        val indicatorsCount: Int,
        val isDelta: Boolean
    ) : UpdateResult()

    data class AlreadyUpToDate(val activeVersion: Long) : UpdateResult()

    data class Rejected(
        val reason: String,
        val activeVersion: Long
    ) : UpdateResult()

    data class Failed(
        val error: Throwable,
        val activeVersion: Long
    ) : UpdateResult()
}
