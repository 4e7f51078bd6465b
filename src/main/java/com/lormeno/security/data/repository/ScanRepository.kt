/*
 * Submits a scan session through the API service inside a cold Flow, so a collector sees Loading
 * and then the request's outcome.
 */
package com.lormeno.security.data.repository

import com.lormeno.security.data.remote.DefaultLormeNoApiService
import com.lormeno.security.data.remote.LormeNoApiService
import com.lormeno.security.data.remote.NetworkResult
import com.lormeno.security.data.remote.StoreScanSessionRequestDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ScanRepository(private val apiService: LormeNoApiService = DefaultLormeNoApiService()) {

    fun submitScan(
        token: String,
        request: StoreScanSessionRequestDto
    ): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        // The service's NetworkResult is emitted as returned and is the last value of the Flow.
        emit(apiService.storeScanSession(token, request))
    }
}
