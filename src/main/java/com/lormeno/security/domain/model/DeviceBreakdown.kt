package com.lormeno.security.domain.model

/**
 * Represents the breakdown of active devices associated with an Organization License.
 */
data class DeviceBreakdown(
    val desktops: Int = 0,
    val laptops: Int = 0,
    val tablets: Int = 0,
    val mobiles: Int = 0
) {
    val totalAllocated: Int
        get() = desktops + laptops + tablets + mobiles

    /**
     * Formats the device breakdown into a readable summary string.
     * Example: "2 Laptops, 4 Desktops, 1 Tablet, 5 Mobiles"
     */
    fun formatSummary(): String {
        val parts = mutableListOf<String>()
        // Order is laptops, desktops, tablets, mobiles, not constructor order; counts of zero or
        // below are left out.
        if (laptops > 0) parts.add("$laptops ${if (laptops == 1) "Laptop" else "Laptops"}")
        if (desktops > 0) parts.add("$desktops ${if (desktops == 1) "Desktop" else "Desktops"}")
        if (tablets > 0) parts.add("$tablets ${if (tablets == 1) "Tablet" else "Tablets"}")
        if (mobiles > 0) parts.add("$mobiles ${if (mobiles == 1) "Mobile" else "Mobiles"}")
        
        // With no positive count this gives "0 Devices"; laptops=1, mobiles=3 gives "1 Laptop, 3
        // Mobiles".
        return if (parts.isEmpty()) "0 Devices" else parts.joinToString(", ")
    }
}
