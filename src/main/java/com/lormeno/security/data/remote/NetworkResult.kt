/*
 * Models one call outcome as five cases, and Error's code may be null.
 */
package com.lormeno.security.data.remote

sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val message: String, val code: Int? = null) : NetworkResult<Nothing>()
    /**
     * T is declared out, so these Nothing-typed objects can stand for any NetworkResult<T>.
     */
    data object Loading : NetworkResult<Nothing>()
    data object Unauthorized : NetworkResult<Nothing>()
    data object Offline : NetworkResult<Nothing>()
}
