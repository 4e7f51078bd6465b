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
 * Card of the notification policy tab holding the lock-screen privacy settings.
 */
@Composable
fun LazyItemScope.LockScreenPrivacyItem(
    prefs: NotificationPreferences,
    onUpdatePrefs: ((NotificationPreferences) -> NotificationPreferences) -> Unit
) {
    // The Card body runs in a ColumnScope, which LockScreenPrivacyItemContent needs as its
    // receiver; calling it outside a column-scoped container would not compile.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = surfaceCard
        )
    ) {
        // The updater is passed through unchanged, so the card itself never edits preferences.
        LockScreenPrivacyItemContent(prefs, onUpdatePrefs)
    }
}
