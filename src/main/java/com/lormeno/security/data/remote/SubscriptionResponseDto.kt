/*
 * Groups a subscription's plan, its entitlements and the list of its devices.
 */
package com.lormeno.security.data.remote

data class SubscriptionResponseDto(
    val plan: PlanDto,
    val entitlements: EntitlementsDto,
    val devices: List<DeviceResponseDto>
)
