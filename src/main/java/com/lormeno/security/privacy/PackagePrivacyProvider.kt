/*
 * Abstracts listing installed apps' privacy info; includeSystemApps defaults to false.
 */
package com.lormeno.security.privacy

interface PackagePrivacyProvider {
    fun getInstalledApplications(includeSystemApps: Boolean = false): List<InstalledAppPrivacyInfo>
}
