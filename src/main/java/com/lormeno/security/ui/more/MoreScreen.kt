/*
 * Shows account, licence and version details read from MoreViewModel's state, followed by the
 * settings card. The screen only reads state; the single outgoing action is the automation
 * callback, which is handed through SettingsCardItem into the card's rows.
 */
package com.lormeno.security.ui.more

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.lormeno.security.ui.components.SectionCard
import com.lormeno.security.ui.components.ScreenList
import com.lormeno.security.ui.components.ResultRow
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * Account, licence and versions from [MoreViewModel], then the settings card, whose automation
 * row calls [onNavigateToAutomation].
 */
@Composable
fun MoreScreen(
    viewModel: MoreViewModel,
    onNavigateToAutomation: () -> Unit,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val license = uiState.license
    ScreenList("More", modifier) {
        item {
            SectionCard("Account") {
                Text(uiState.accountName, style = MaterialTheme.typography.bodyLarge.copy(color = textPrimary))
                // Signed-out users still see accountName, but the email line is replaced by "Not
                // signed in".
                Text(
                    if (uiState.isAuthenticated) uiState.accountEmail else "Not signed in",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary)
                )
            }
        }
        item {
            SectionCard("Subscription & Devices") {
                ResultRow("Plan", license.planName)
                ResultRow("Status", license.status)
                ResultRow("License key", license.licenseKey)
                // Built from the two counts with no bounds check, e.g. 2 and 5 give "2 of 5
                // active". A count above the limit is shown as is.
                ResultRow("Devices", "${license.activeDevicesCount} of ${license.deviceLimit} active")
                ResultRow("Breakdown", license.breakdown.formatSummary())
                ResultRow("Expires", license.expiresAt)
            }
        }
        item {
            SectionCard("About") {
                ResultRow("App version", uiState.appVersion)
                ResultRow("Engine core", uiState.engineCoreVersion)
                // A "v" is prefixed here, while HomeScreen shows the same version without it.
                ResultRow("Threat database", "v${uiState.threatDatabaseVersion}")
            }
        }
        // A new SettingsCardItem is created on each composition of this item. The LazyItemScope
        // receiver is passed on explicitly as item.
        item { SettingsCardItem(onNavigateToAutomation).invoke(item = this) }
    }
}
