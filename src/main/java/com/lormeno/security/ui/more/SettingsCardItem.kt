package com.lormeno.security.ui.more

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard

/**
 * The settings card as a lazy list item body: the screen calls invoke from inside item { }, and
 * the LazyItemScope receiver arrives as the item parameter.
 */
internal class SettingsCardItem(
    private val onNavigateToAutomation: () -> Unit
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // Settings card container
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = surfaceCard),
            border = BorderStroke(1.dp, surfaceBorderSubtle)
        ) {
            // The Card's content lambda runs in a ColumnScope, which is handed on as the receiver
            // that the card content expects.
            SettingsCardContent(
                onNavigateToAutomation = onNavigateToAutomation
            ).invoke(columnScope = this)
        }
    }
}
