package com.lormeno.security.privacy

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository loading installed application privacy details through [PackagePrivacyProvider]
 * on the IO dispatcher.
 */
class InstalledAppPrivacyRepository(
    private val provider: PackagePrivacyProvider,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /**
     * Retrieves the list of installed applications with scanned sensitive permissions.
     *
     * @param includeSystemApps Whether to include system applications.
     */
    suspend fun getInstalledApps(includeSystemApps: Boolean = false): List<InstalledAppPrivacyInfo> = withContext(ioDispatcher) {
        // Moves the provider call off the caller's thread. Filtering of system apps is left to the
        // provider, and its list is returned unchanged.
        provider.getInstalledApplications(includeSystemApps)
    }

    companion object {
        /**
         * Maps an arbitrary Android permission name to its logical grouping.
         */
        fun mapPermissionToCategory(permissionName: String): PermissionCategory? {
            // Delegates unchanged, so this and AppPermissionAnalyzer always map a permission name
            // to the same category.
            return AppPermissionAnalyzer.mapPermissionToCategory(permissionName)
        }
    }
}
