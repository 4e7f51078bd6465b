/*
 * One categorised permission of an app, with its grant state and labels.
 */
package com.lormeno.security.privacy

data class AppPermissionRecord(
    val permissionName: String,
    val category: PermissionCategory,
    val grantState: PermissionGrantState,
    val isRuntimePermission: Boolean,
    val protectionLevelString: String
)
