package com.lormeno.security.ui.privacy

import com.lormeno.security.privacy.PermissionCategory

/**
 * Item in the permission audit list.
 */
data class PermissionAuditItem(
    val permissionName: String,
    val category: PermissionCategory,
    val riskLevel: String,
    val appsCount: Int,
    val description: String
)
