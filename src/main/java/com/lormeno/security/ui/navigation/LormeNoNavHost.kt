/*
 * Builds the app's root Compose UI: a Scaffold whose bottom bar shows only on primary tab routes,
 * around a NavHost that maps each route to its screen. View models are created here at the root,
 * not inside each destination, so a screen gets the same instance each time its route is shown.
 * Screens receive callbacks that drive the single nav controller. Scan and Automation go back with
 * popBackStack.
 */
package com.lormeno.security.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.lormeno.security.privacy.PrivacyProtectionRepository
import com.lormeno.security.ui.automation.AutomationScreen
import com.lormeno.security.ui.automation.AutomationViewModel
import com.lormeno.security.ui.home.HomeScreen
import com.lormeno.security.ui.home.HomeViewModel
import com.lormeno.security.ui.more.MoreScreen
import com.lormeno.security.ui.more.MoreViewModel
import com.lormeno.security.ui.privacy.PrivacyScreen
import com.lormeno.security.ui.privacy.PrivacyViewModel
import com.lormeno.security.ui.protection.ProtectionScreen
import com.lormeno.security.ui.protection.ProtectionViewModel
import com.lormeno.security.ui.scan.ScanScreen
import com.lormeno.security.ui.scan.ScanViewModel
import com.lormeno.security.ui.tools.ToolsScreen
import com.lormeno.security.ui.tools.ToolsViewModel

@Composable
fun LormeNoAppRoot(navController: NavHostController = rememberNavController()) {
    // Observing the back stack as state makes this root recompose on every navigation, so the
    // bar's visibility and selected tab follow the route. The route is null before the graph is
    // set.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val context = LocalContext.current

    val homeViewModel: HomeViewModel = viewModel { HomeViewModel.createDefault(context) }
    val scanViewModel: ScanViewModel = viewModel { ScanViewModel.createDefault(context) }
    val protectionViewModel: ProtectionViewModel = viewModel()
    // Held with remember instead of viewModel, so this instance lives only as long as this
    // composition and is rebuilt when the activity is recreated.
    val privacyViewModel = remember { PrivacyViewModel(PrivacyProtectionRepository.createDefault(context)) }
    val toolsViewModel: ToolsViewModel = viewModel()
    val moreViewModel: MoreViewModel = viewModel()

    // Routes not in Screen.primaryTabs, and the null route, hide the bottom bar.
    val isTopLevelDestination = Screen.primaryTabs.any { it.route == currentRoute }
    Scaffold(
        bottomBar = {
            if (isTopLevelDestination) {
                LormeNoBottomNavBar(currentRoute = currentRoute) { screen ->
                    navController.navigate(screen.route) {
                        // Tab switches pop back to Home and save the popped entries' state,
                        // keeping Home at the bottom of the stack. launchSingleTop stops
                        // duplicates when the current tab is tapped again. restoreState brings
                        // back a tab's saved state.
                        popUpTo(Screen.Home.route) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        },
    ) { innerPadding ->
        NavHost(navController = navController, startDestination = Screen.Home.route, modifier = Modifier.padding(innerPadding)) {
            // Home's callbacks call plain navigate, pushing above Home without the bottom bar's
            // pop and restore options.
            composable(Screen.Home.route) { HomeScreen(homeViewModel, { navController.navigate(Screen.ScanCenter.route) }, { navController.navigate(Screen.Protection.route) }, { navController.navigate(Screen.Privacy.route) }, { navController.navigate(Screen.Tools.route) }, { navController.navigate(Screen.More.route) }) }
            composable(Screen.Protection.route) { ProtectionScreen(protectionViewModel, { navController.navigate(Screen.ScanCenter.route) }) }
            composable(Screen.Privacy.route) { PrivacyScreen(privacyViewModel, { }) }
            composable(Screen.Tools.route) { ToolsScreen(toolsViewModel, { navController.navigate(Screen.ScanCenter.route) }) }
            composable(Screen.More.route) { MoreScreen(moreViewModel, { navController.navigate(Screen.Automation.route) }) }
            composable(Screen.ScanCenter.route) { ScanScreen(scanViewModel) { navController.popBackStack() } }
            // This view model is remembered inside the destination, so a new one is made each time
            // Automation enters composition.
            composable(Screen.Automation.route) { AutomationScreen(remember { AutomationViewModel.createDefault(context) }, { navController.popBackStack() }) }
        }
    }
}
