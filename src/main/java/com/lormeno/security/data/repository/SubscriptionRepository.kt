/*
 * Loads the subscription for a token inside a cold Flow, with each collection making a new
 * request.
 */
package com.lormeno.security.data.repository

import com.lormeno.security.data.remote.DefaultLormeNoApiService
import com.lormeno.security.data.remote.LormeNoApiService
import com.lormeno.security.data.remote.NetworkResult
import com.lormeno.security.data.remote.SubscriptionResponseDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SubscriptionRepository(private val apiService: LormeNoApiService = DefaultLormeNoApiService()) {

    fun fetchSubscription(token: String): Flow<NetworkResult<SubscriptionResponseDto>> = flow {
        emit(NetworkResult.Loading)
        // Any result from the service, success or error, is passed on unchanged as the last value.
        val response = apiService.getSubscription(token)
        emit(response)
    }
}
