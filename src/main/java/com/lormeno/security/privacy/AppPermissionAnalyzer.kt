/*
 * Classifies Android permission names into privacy categories and turns a PackageInfo's requested
 * permissions into AppPermissionRecords for the categorised ones. The companion mapper is a fixed
 * exact-match table that AndroidPackagePrivacyProvider also uses. analyzePermissions reads grant
 * state from the package's flags array and asks the PackageManager only when no flag exists for a
 * permission.
 */
package com.lormeno.security.privacy

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class AppPermissionAnalyzer(private val context: Context? = null) {

    companion object {
        /**
         * Matching is exact and case-sensitive. Any other name, including custom or differently
         * cased permissions, returns null.
         */
        fun mapPermissionToCategory(permissionName: String): PermissionCategory? {
            return when (permissionName) {
                "android.permission.SYSTEM_ALERT_WINDOW" -> PermissionCategory.SYSTEM_ALERT_WINDOW
                "android.permission.BIND_ACCESSIBILITY_SERVICE" -> PermissionCategory.ACCESSIBILITY
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.SEND_SMS" -> PermissionCategory.SMS
                "android.permission.READ_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS" -> PermissionCategory.CALL_LOG
                "android.permission.RECORD_AUDIO" -> PermissionCategory.MICROPHONE
                "android.permission.CAMERA" -> PermissionCategory.CAMERA
                "android.permission.ACCESS_FINE_LOCATION" -> PermissionCategory.LOCATION_FINE
                "android.permission.ACCESS_COARSE_LOCATION" -> PermissionCategory.LOCATION_COARSE
                "android.permission.ACCESS_BACKGROUND_LOCATION" -> PermissionCategory.LOCATION_BACKGROUND
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" -> PermissionCategory.CONTACTS
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO" -> PermissionCategory.STORAGE
                "android.permission.POST_NOTIFICATIONS" -> PermissionCategory.NOTIFICATIONS
                else -> null
            }
        }
    }

    fun analyzePermissions(packageInfo: PackageInfo, packageManager: PackageManager? = null): List<AppPermissionRecord> {
        // A package with no requested-permissions array yields an empty list. Permissions guarding
        // services are not considered here.
        val permissions = packageInfo.requestedPermissions ?: return emptyList()
        val flags = packageInfo.requestedPermissionsFlags
        val packageName = packageInfo.packageName

        // Uncategorised names are dropped through the labelled return, so the result can be
        // shorter than the array and keeps array order.
        return permissions.mapIndexedNotNull { index, permName ->
            val category = mapPermissionToCategory(permName) ?: return@mapIndexedNotNull null
            
            var isGranted = false
            // Example: with three permissions and a two-entry flags array, index 2 takes its grant
            // from checkPermission when a manager is passed. Otherwise it stays not granted.
            if (flags != null && index < flags.size) {
                isGranted = (flags[index] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
            } else if (packageManager != null) {
                isGranted = packageManager.checkPermission(permName, packageName) == PackageManager.PERMISSION_GRANTED
            }

            // Ungranted entries are DECLARED_ONLY here, where the provider marks them DENIED.
            // isRuntimePermission is true for every record, whatever the name.
            AppPermissionRecord(
                permissionName = permName,
                category = category,
                grantState = if (isGranted) PermissionGrantState.GRANTED else PermissionGrantState.DECLARED_ONLY,
                isRuntimePermission = true,
                protectionLevelString = if (isGranted) "GRANTED_RUNTIME" else "DECLARED_IN_MANIFEST"
            )
        }
    }
}
