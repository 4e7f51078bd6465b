/*
 * Builds a device registration request from the caller's details and sends it through the API
 * service inside a cold Flow, so nothing is sent until the Flow is collected.
 */
package com.lormeno.security.data.repository

import com.lormeno.security.data.remote.DefaultLormeNoApiService
import com.lormeno.security.data.remote.LormeNoApiService
import com.lormeno.security.data.remote.DeviceResponseDto
import com.lormeno.security.data.remote.NetworkResult
import com.lormeno.security.data.remote.RegisterDeviceRequestDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The service defaults to DefaultLormeNoApiService, and any other LormeNoApiService can be passed
 * in instead.
 */
class DeviceRepository(
    private val apiService: LormeNoApiService = DefaultLormeNoApiService()
) {
    /**
     * Registers a device, emitting Loading first and then the API result.
     */
    fun registerDevice(
        token: String?,
        deviceIdentifier: String,
        deviceName: String,
        platform: String = "android",
        deviceType: String = "mobile",
        osVersion: String? = null,
        appVersion: String? = "1.0.0",
        licenseKey: String? = null
    ): Flow<NetworkResult<DeviceResponseDto>> = flow {
        emit(NetworkResult.Loading)
        // Copies each argument unchanged into the matching snake_case field; the android, mobile
        // and 1.0.0 defaults apply only when the caller leaves those arguments out.
        val dto = RegisterDeviceRequestDto(
            device_identifier = deviceIdentifier,
            device_name = deviceName,
            platform = platform,
            device_type = deviceType,
            os_version = osVersion,
            app_version = appVersion,
            license_key = licenseKey
        )
        emit(apiService.registerDevice(token, dto))
    }
}
