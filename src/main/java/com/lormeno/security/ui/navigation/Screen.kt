/*
 * Declares each navigation destination as a singleton object with a route string, a display title
 * and an icon name. The companion groups five of them as primary tabs, and the rest are secondary
 * destinations reached by route.
 */
package com.lormeno.security.ui.navigation

/**
 * Titles and icon names may repeat, as Privacy and SecureVault both use lock, so only the route
 * tells destinations apart.
 */
sealed class Screen(val route: String, val title: String, val icon: String) {
    data object Home          : Screen("home",           "Home",      "home")
    data object Protection    : Screen("protection",     "Protection", "shield")
    data object Privacy       : Screen("privacy",        "Privacy",   "lock")
    data object Tools         : Screen("tools",          "Tools",      "build")
    data object More          : Screen("more",           "More",       "menu")

    // Secondary screens, not part of the primary tabs
    data object ScanCenter    : Screen("scan_center",    "Scan Center",       "search")
    data object AppRiskAnalysis : Screen("app_risk", "App Risk Analysis", "apps")
    data object SecureVault   : Screen("secure_vault",   "Secure Vault",      "lock")
    data object Automation      : Screen("automation",      "Automated Protection", "schedule")
    /**
     * The braces mark a scanId path argument, so callers must put a concrete id in its place
     * before navigating.
     */
    data object ScanResultDetails : Screen("scan_result/{scanId}", "Scan Results", "description")
    data object AccountLicenses : Screen("account_licenses", "Subscription & Devices", "badge")
    data object Settings         : Screen("settings",         "Settings",            "settings")
    // Wi-Fi Network Shield
    data object NetworkShield : Screen("network_shield", "Network Shield", "wifi")

    companion object {
        /**
         * The list order sets the tab order, and the secondary screens are not included.
         */
        val primaryTabs = listOf(Home, Protection, Privacy, Tools, More)
    }
}
