/*
 * Suspending backend calls, each returning its outcome wrapped in NetworkResult.
 */
package com.lormeno.security.data.remote

interface LormeNoApiService {
    suspend fun checkHashes(hashes: List<String>): NetworkResult<List<HashReputationResultDto>>
    suspend fun checkUrl(url: String): NetworkResult<String>
    /**
     * Only this call accepts a null token; storing sessions and fetching subscriptions need one.
     */
    suspend fun registerDevice(token: String?, request: RegisterDeviceRequestDto): NetworkResult<DeviceResponseDto>
    suspend fun storeScanSession(token: String, request: StoreScanSessionRequestDto): NetworkResult<String>
    suspend fun getSubscription(token: String): NetworkResult<SubscriptionResponseDto>
}
