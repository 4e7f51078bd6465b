/*
 * Wraps the notification-channel settings in a rounded card for a lazy list item and passes prefs
 * and onUpdatePrefs unchanged to NotificationChannelsItemContent.
 */
package com.lormeno.security.ui.automation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.lormeno.security.automation.NotificationPreferences
import com.lormeno.security.ui.theme.surfaceCard

/**
 * First card of the notification policy tab.
 */
@Composable
fun LazyItemScope.NotificationChannelsItem(
    prefs: NotificationPreferences,
    onUpdatePrefs: ((NotificationPreferences) -> NotificationPreferences) -> Unit
) {
    // The 12 dp shape and surfaceCard colour match the other cards in this package.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = surfaceCard
        )
    ) {
        // The card keeps no state, so every edit goes back through the caller's update function.
        NotificationChannelsItemContent(prefs, onUpdatePrefs)
    }
}
