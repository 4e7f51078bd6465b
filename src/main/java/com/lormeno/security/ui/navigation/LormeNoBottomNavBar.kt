/*
 * Supplies the app's entry composable and the bottom tab bar. LormeNoApp wraps the root in the
 * theme, so every screen below picks up its colours and typography. The bar draws one item per
 * entry of Screen.primaryTabs, in that list's order. It maps each tab's icon name to a vector
 * through tabIcon, where an unknown name falls back to the Menu icon.
 */
package com.lormeno.security.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.lormeno.security.ui.theme.LormeNoTheme
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.surfaceCardElevated
import com.lormeno.security.ui.theme.textMuted

/** The app's root: the tabs and destinations of [LormeNoAppRoot] in the app's theme. */
@Composable
fun LormeNoApp() {
    // The theme must wrap the root so that MaterialTheme reads inside every screen resolve to the
    // app's values.
    LormeNoTheme { LormeNoAppRoot() }
}

/** Maps the icon names of [Screen.primaryTabs] to their vectors. */
private fun tabIcon(name: String): ImageVector = when (name) {
    "home" -> Icons.Default.Home
    "shield" -> Icons.Default.Shield
    "lock" -> Icons.Default.Lock
    "build" -> Icons.Default.Build
    else -> Icons.Default.Menu
}

/** Bottom bar over [Screen.primaryTabs]; the tab whose route is [currentRoute] is selected. */
@Composable
fun LormeNoBottomNavBar(currentRoute: String?, onSelect: (Screen) -> Unit) {
    // A tab is selected only when its route equals currentRoute, so a null route or a route
    // outside the tabs leaves no tab highlighted.
    NavigationBar(containerColor = surfaceCard) {
        // A tap only reports the Screen through onSelect. Navigating and updating currentRoute are
        // left to the caller.
        Screen.primaryTabs.forEach { screen ->
            NavigationBarItem(
                selected = screen.route == currentRoute,
                onClick = { onSelect(screen) },
                icon = { Icon(tabIcon(screen.icon), contentDescription = screen.title) },
                label = { Text(screen.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = brightCyan,
                    selectedTextColor = brightCyan,
                    indicatorColor = surfaceCardElevated,
                    unselectedIconColor = textMuted,
                    unselectedTextColor = textMuted
                )
            )
        }
    }
}
