/*
 * Maps the palette from Color.kt onto a Material 3 dark colour scheme and exposes it through
 * LormeNoTheme. Material components inside that theme take these colours, and slots not set here
 * keep darkColorScheme's own defaults.
 */
package com.lormeno.security.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val LormeNoColorScheme = darkColorScheme(
    primary = electricBlue,
    onPrimary = textPrimary,
    secondary = brightCyan,
    onSecondary = midnightNavy,
    background = midnightNavy,
    onBackground = textPrimary,
    surface = surfaceCard,
    onSurface = textPrimary,
    surfaceVariant = surfaceCardElevated,
    onSurfaceVariant = textSecondary,
    outline = surfaceBorder,
    error = statusThreatRed,
    onError = textPrimary
)

/** The app's MaterialTheme: always dark, built on the palette in Color.kt. */
@Composable
fun LormeNoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LormeNoColorScheme, content = content)
}
