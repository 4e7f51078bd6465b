package com.lormeno.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lormeno.security.automation.SecurityTaskCoordinator
import com.lormeno.security.automation.SecurityTaskRepository
import com.lormeno.security.automation.SecurityTaskScheduler
import org.robolectric.Shadows.shadowOf

/** Installs an app through Robolectric's package manager; each permission maps to whether it is granted. */
fun installApp(pkg: String, label: String, permissions: Map<String, Boolean> = emptyMap(), system: Boolean = false) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = permissions.keys.toTypedArray()
        requestedPermissionsFlags = permissions.values.map { if (it) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
        applicationInfo = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            if (system) flags = flags or ApplicationInfo.FLAG_SYSTEM
        }
    })
}

/**
 * A test WorkManager on a synchronous executor, and the automation singletons built again over it:
 * they outlive a test in Robolectric's sandbox, bound to the application and WorkManager of the
 * app's start or an earlier test. The cache dir the background scan reads is emptied too.
 */
fun resetAutomation(context: Context) {
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    listOf(SecurityTaskCoordinator::class.java to "INSTANCE", SecurityTaskScheduler::class.java to "INSTANCE",
        SecurityTaskRepository::class.java to "instance").forEach { (type, field) ->
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
