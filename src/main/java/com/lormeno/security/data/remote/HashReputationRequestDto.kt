/*
 * Wraps the list of hash strings for a reputation request.
 */
package com.lormeno.security.data.remote

data class HashReputationRequestDto(
    val hashes: List<String>,
)
