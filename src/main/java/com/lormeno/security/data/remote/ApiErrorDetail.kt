/*
 * Error body from the remote API, with every field optional.
 */
package com.lormeno.security.data.remote

data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
    val details: Map<String, List<String>>? = null
)
