/*
 * Generic response wrapper pairing a success flag with optional message, data and error.
 */
package com.lormeno.security.data.remote

data class ApiResponseEnvelope<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null,
    val error: ApiErrorDetail? = null
)
