/*
 * Shared screen building blocks. ScreenList is the scrolling page with a title. SectionCard is a
 * bordered card that groups content inside it. SettingsRow and ResultRow are the rows usually
 * placed in those cards. All colours come from the theme values, so each piece takes only text,
 * icons, callbacks and content lambdas.
 */
package com.lormeno.security.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lormeno.security.ui.theme.brightCyan
import com.lormeno.security.ui.theme.midnightNavy
import com.lormeno.security.ui.theme.surfaceBorderSubtle
import com.lormeno.security.ui.theme.surfaceCard
import com.lormeno.security.ui.theme.textMuted
import com.lormeno.security.ui.theme.textPrimary
import com.lormeno.security.ui.theme.textSecondary

/**
 * One tappable settings row: icon, title, subtitle and a chevron. A disabled row is dimmed and
 * ignores taps.
 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    iconDescription: String = title,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, then clickable, then padding. The tap and ripple area
    // therefore includes the 16 dp and 14 dp padding, not just the text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // iconDescription defaults to title, so screen readers announce something even when the
        // caller passes no description. A disabled row switches the tint to textMuted.
        Icon(icon, contentDescription = iconDescription, tint = if (enabled) brightCyan else textMuted, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the space the icon and chevron leave. Long text
        // wraps here instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge.copy(color = if (enabled) textPrimary else textMuted, fontWeight = FontWeight.SemiBold))
            // The subtitle keeps textSecondary when disabled; only the icon and title are dimmed.
            Text(subtitle, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
        }
        // The chevron is decorative and stays muted in both states.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = textMuted)
    }
}

/** A label on the left and its value on the right, as in a scan result card. */
@Composable
fun ResultRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall.copy(color = textSecondary))
        // Keeps at least 12 dp between label and value when both are long enough to meet.
        Spacer(Modifier.width(12.dp))
        Text(value, style = MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontWeight = FontWeight.Medium))
    }
}

/** A card on surfaceCard with the subtle border; [title], when given, heads its column. */
@Composable
fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The 1 dp subtle border is drawn outside the padded column.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceCard),
        border = BorderStroke(1.dp, surfaceBorderSubtle)
    ) {
        // The 6 dp spacing also applies between the title and the first content child.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (title != null) {
                Text(title, style = MaterialTheme.typography.labelLarge.copy(color = brightCyan, fontWeight = FontWeight.SemiBold))
            }
            // content runs in this Column's ColumnScope, so callers can use weight or align
            // modifiers.
            content()
        }
    }
}

/** A top-level screen: its [title] over a scrolling list on midnightNavy. */
@Composable
fun ScreenList(title: String, modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    // fillMaxSize and background follow the caller's modifier, so midnightNavy fills the whole
    // list area, contentPadding included.
    LazyColumn(
        modifier = modifier.fillMaxSize().background(midnightNavy),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The title is an ordinary first lazy item, so it scrolls away with the list and gets the
        // same 12 dp spacing as other items.
        item {
            Text(title, style = MaterialTheme.typography.headlineSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
        }
        // Items added by content are placed after the title item.
        content()
    }
}
