/*
 * Builds the privacy view of installed apps from the Android package manager. One query fetches
 * permissions, signatures and services for every package. Each package, except this app and, when
 * excluded, system apps, becomes an InstalledAppPrivacyInfo with its label, combined declared
 * permissions, a categorised subset with grant state, timestamps and SHA-256 signing-certificate
 * fingerprints. Category mapping goes through AppPermissionAnalyzer's companion, so both classes
 * classify a name the same way.
 */
package com.lormeno.security.privacy

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.lormeno.security.engine.hash.IncrementalHasher

class AndroidPackagePrivacyProvider(private val context: Context) : PackagePrivacyProvider {

    override fun getInstalledApplications(includeSystemApps: Boolean): List<InstalledAppPrivacyInfo> {
        val packageManager = context.packageManager
        // GET_SIGNATURES is deprecated from API 28 but, unlike signingInfo, works back to min SDK 26.
        @Suppress("DEPRECATION")
        val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_SIGNATURES or PackageManager.GET_SERVICES
        // Any exception from the query gives an empty package list, so the method returns an empty
        // result instead of throwing.
        val installedPackages = try {
            packageManager.getInstalledPackages(flags)
        } catch (e: Exception) {
            emptyList<PackageInfo>()
        }

        val appList = mutableListOf<InstalledAppPrivacyInfo>()

        for (pkg in installedPackages) {
            val appInfo = pkg.applicationInfo ?: continue
            val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

            if (isSystemApp && !includeSystemApps) continue
            // The scanning app itself is always left out, even when system apps are included.
            if (pkg.packageName == context.packageName) continue

            // If the label lookup throws, the package name stands in as the display name.
            val appName = try {
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                pkg.packageName
            }

            // An accessibility service is guarded by BIND_ACCESSIBILITY_SERVICE, not requested, so
            // the permissions guarding the app's services follow the requested ones.
            val declaredPermissions = (pkg.requestedPermissions?.toList() ?: emptyList()) + pkg.services.orEmpty().mapNotNull { it.permission }
            // Flags run parallel to requestedPermissions by index. A missing array, or a
            // service's permission past its end, is treated as having no grant bits.
            val requestedFlags = pkg.requestedPermissionsFlags ?: IntArray(0)
            val sensitivePermissions = mutableListOf<AppPermissionRecord>()

            for (i in declaredPermissions.indices) {
                val permName = declaredPermissions[i]
                val category = mapPermissionToCategory(permName)
                if (category != null) {
                    // Example: three requested permissions with three flags, plus a service
                    // guarded by BIND_ACCESSIBILITY_SERVICE at index 3. Index 3 is past the end of
                    // the flags, so that permission is recorded as DENIED.
                    val isGranted = if (i < requestedFlags.size) {
                        (requestedFlags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                    } else false

                    // Unlike AppPermissionAnalyzer, an ungranted permission here is DENIED with
                    // DENIED_OR_DECLARED, and isRuntimePermission comes from the name check below.
                    sensitivePermissions.add(
                        AppPermissionRecord(
                            permissionName = permName,
                            category = category,
                            grantState = if (isGranted) PermissionGrantState.GRANTED else PermissionGrantState.DENIED,
                            isRuntimePermission = isRuntimePermission(permName),
                            protectionLevelString = if (isGranted) "GRANTED_RUNTIME" else "DENIED_OR_DECLARED"
                        )
                    )
                }
            }

            // versionName falls back to "1.0" when null. Duplicates in declaredPermissions are
            // kept, so a permission that is both requested and guarding a service produces two
            // sensitive records.
            appList.add(
                InstalledAppPrivacyInfo(
                    packageName = pkg.packageName,
                    appName = appName,
                    versionName = pkg.versionName ?: "1.0",
                    isSystemApp = isSystemApp,
                    declaredPermissions = declaredPermissions,
                    sensitivePermissions = sensitivePermissions,
                    installEpochMs = pkg.firstInstallTime,
                    lastUpdateEpochMs = pkg.lastUpdateTime,
                    signingCertFingerprints = signingCertFingerprints(pkg)
                )
            )
        }

        return appList
    }

    /**
     * SHA-256 over each signing certificate's DER encoding, as SafeApkInspector gives it for an APK
     * file, so the engine's CERT_FINGERPRINT lookup matches either.
     */
    @Suppress("DEPRECATION")
    private fun signingCertFingerprints(pkg: PackageInfo): List<String> =
        pkg.signatures.orEmpty().filterNotNull().map { IncrementalHasher().hashBytes(it.toByteArray()).hexDigest }

    /**
     * Names missing from the table map to null and are left out of sensitivePermissions.
     */
    private fun mapPermissionToCategory(permissionName: String): PermissionCategory? = AppPermissionAnalyzer.mapPermissionToCategory(permissionName)

    private fun isRuntimePermission(permissionName: String): Boolean {
        // True for any android.permission. name except those containing SYSTEM_ALERT_WINDOW or
        // BIND_ACCESSIBILITY_SERVICE. For example, android.permission.CAMERA gives true, and a
        // name without that prefix gives false.
        return permissionName.startsWith("android.permission.") && !permissionName.contains("SYSTEM_ALERT_WINDOW") && !permissionName.contains("BIND_ACCESSIBILITY_SERVICE")
    }
}
