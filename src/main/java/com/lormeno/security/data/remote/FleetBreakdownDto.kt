/*
 * Holds four per-kind device counts, used as the breakdown inside EntitlementsDto.
 */
package com.lormeno.security.data.remote

data class FleetBreakdownDto(
    val desktops: Int,
    val laptops: Int,
    val tablets: Int,
    val mobiles: Int,
)
