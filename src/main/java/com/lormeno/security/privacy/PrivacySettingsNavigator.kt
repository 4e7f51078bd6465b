/*
 * Launches Android system settings screens through Intents so a user can change app permissions by
 * hand. Each method needs the Context passed to the constructor and returns true once
 * startActivity succeeds. Every Intent carries FLAG_ACTIVITY_NEW_TASK because the Context need not
 * be an Activity. Any exception from the launch is caught and turned into false rather than
 * thrown. Only the privacy dashboard retries, using the top-level Settings screen.
 */
package com.lormeno.security.privacy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Navigator wrapping standard Android settings Intent flows for manual permission management.
 */
class PrivacySettingsNavigator(private val context: Context? = null) {

    /**
     * Opens the application's main system information settings screen.
     */
    fun openAppDetailsSettings(packageName: String): Boolean {
        // With no Context nothing is launched and the caller gets false, the same answer as a
        // failed launch.
        val ctx = context ?: return false
        return try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // Uri.fromParts yields "package:<name>", the form the app details screen reads to
                // choose which app to show.
                data = Uri.fromParts("package", packageName, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens the system Privacy settings (Security settings before Android 12),
     * falling back to the main Settings screen.
     */
    fun openPrivacyDashboard(): Boolean {
        val ctx = context ?: return false
        return try {
            val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Settings.ACTION_PRIVACY_SETTINGS
            } else {
                Settings.ACTION_SECURITY_SETTINGS
            }
            val intent = Intent(action).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            // Reached on any failure of the first launch, for example when no activity handles the
            // chosen action; false comes back only if Settings also fails.
            try {
                val settingsIntent = Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(settingsIntent)
                true
            } catch (eInner: Exception) {
                false
            }
        }
    }

    /**
     * Opens the Display Over Other Apps overlay permissions list or specific app page.
     */
    fun openOverlaySettings(packageName: String? = null): Boolean {
        val ctx = context ?: return false
        return try {
            // A package name opens that one app's overlay page; null opens the list of all apps.
            val intent = if (packageName != null) {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    data = Uri.parse("package:$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens the general Accessibility preferences list page.
     */
    fun openAccessibilitySettings(): Boolean {
        val ctx = context ?: return false
        return try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
