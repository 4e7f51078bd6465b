package com.lormeno.security.ui.more

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.components.ResultRow
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.midnightNavy
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard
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
    LazyColumn(
        modifier = modifier.fillMaxSize().background(midnightNavy),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text("More", style = MaterialTheme.typography.headlineSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        }
        item {
            MoreCard("Account") {
                Text(uiState.accountName, style = MaterialTheme.typography.bodyLarge.copy(color = textPrimary))
                Text(
                    if (uiState.isAuthenticated) uiState.accountEmail else "Not signed in",
                    style = MaterialTheme.typography.bodySmall.copy(color = textSecondary)
                )
            }
        }
        item {
            MoreCard("Subscription & Devices") {
                ResultRow("Plan", license.planName)
                ResultRow("Status", license.status)
                ResultRow("License key", license.licenseKey)
                ResultRow("Devices", "${license.activeDevicesCount} of ${license.deviceLimit} active")
                ResultRow("Breakdown", license.breakdown.formatSummary())
                ResultRow("Expires", license.expiresAt)
            }
        }
        item {
            MoreCard("About") {
                ResultRow("App version", uiState.appVersion)
                ResultRow("Engine core", uiState.engineCoreVersion)
                ResultRow("Threat database", "v${uiState.threatDatabaseVersion}")
            }
        }
        item { MoreScreenItemContent(onNavigateToAutomation).invoke(item = this) }
    }
}

/** A titled card on surfaceCard, as the settings card below it. */
@Composable
private fun MoreCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        border = BorderStroke(1.dp, surfaceBorderSubtle)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge.copy(color = brightCyan, fontWeight = FontWeight.SemiBold))
            content()
        }
    }
}
